package com.calbetro.rtc

/**
 * Mic filter defaults: the native processing picks (echo cancellation / noise
 * suppression / auto gain), whether to prefer the device's hardware effects, and
 * the simple gain, noise-gate and AGC controls.
 */
public data class AppAudioOptions @JvmOverloads constructor(
    val echoCancellation: Boolean = true,
    val noiseSuppression: Boolean = true,
    val autoGainControl: Boolean = true,
    val preferHardwareEffects: Boolean = true,
    val micGain: Int = 100,                                  // sender boost/cut
    val noiseSuppressionLevel: AppNoiseSuppressionLevel = AppNoiseSuppressionLevel.LOW,
    val agcTargetLevelDbfs: Int = 0, // 0 = off, else AGC target
)
