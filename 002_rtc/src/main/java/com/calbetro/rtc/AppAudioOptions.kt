package com.calbetro.rtc

import kotlin.jvm.JvmOverloads

/**
 * Audio processing toggles. All of them default to `true`, and the mic gain defaults to 100.
 */
data class AppAudioOptions @JvmOverloads constructor(
    val echoCancellation: Boolean = true,
    val noiseSuppression: Boolean = true,
    val autoGainControl: Boolean = true,

    val preferHardwareEffects: Boolean = true,
    // Default 100.
    val micGain: Int = 100,
)
