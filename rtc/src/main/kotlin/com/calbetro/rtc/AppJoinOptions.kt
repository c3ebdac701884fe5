/*
 * Holds join settings; by default the user joins as host with microphone on and camera off.
 */
package com.calbetro.rtc

data class AppJoinOptions @JvmOverloads constructor(
    val role: AppRole = AppRole.HOST,
    val camera: Boolean = false,
    val microphone: Boolean = true
)
