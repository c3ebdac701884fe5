package com.calbetro.rtc

/**
 * Engine options: audio scenario, video configuration, software echo
 * cancellation and the [audio] filter picks.
 */
public data class AppEngineOptions @JvmOverloads constructor(
    val audioScenario: AppAudioScenario = AppAudioScenario.CALL,
    val video: AppVideoConfig = AppVideoConfig(),
    val softwareEchoCancellation: Boolean = false,
    val audio: AppAudioOptions = AppAudioOptions(),
)
