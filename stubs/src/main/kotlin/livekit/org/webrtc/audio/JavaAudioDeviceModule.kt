// Stand-in for WebRTC's JavaAudioDeviceModule (see README.md): the builder settings this library
// makes, and the buffer callback that the stand-in microphone calls with each captured frame.
package livekit.org.webrtc.audio

import java.nio.ByteBuffer

class JavaAudioDeviceModule private constructor(
    val useHardwareAcousticEchoCanceler: Boolean,
    val useHardwareNoiseSuppressor: Boolean,
    val audioBufferCallback: AudioBufferCallback?,
) {
    /** Called with each captured PCM frame; it may change the frame in place. */
    interface AudioBufferCallback {
        fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long
    }

    class Builder internal constructor() {
        private var aec = true
        private var ns = true
        private var callback: AudioBufferCallback? = null
        fun setUseHardwareAcousticEchoCanceler(on: Boolean) = apply { aec = on }
        fun setUseHardwareNoiseSuppressor(on: Boolean) = apply { ns = on }
        fun setAudioBufferCallback(cb: AudioBufferCallback?) = apply { callback = cb }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(aec, ns, callback)
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
