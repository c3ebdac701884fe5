// Stand-in for the audioswitch fork's AudioDevice (see README.md): the output routes a room offers.
package com.twilio.audioswitch

sealed class AudioDevice(val name: String) {
    class Earpiece : AudioDevice("Earpiece")
    class Speakerphone : AudioDevice("Speakerphone")
}
