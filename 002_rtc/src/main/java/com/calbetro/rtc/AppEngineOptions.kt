package com.calbetro.rtc

import kotlin.jvm.JvmOverloads

/** Engine-creation options. */
data class AppEngineOptions @JvmOverloads constructor(
    val audioScenario: AppAudioScenario = AppAudioScenario.CALL,
    val video: AppVideoConfig = AppVideoConfig(),
    val softwareEchoCancellation: Boolean = false,
    val audio: AppAudioOptions = AppAudioOptions()
)
