package com.calbetro.rtc

/** Per-publish video controls. */
data class AppVideoConfig @JvmOverloads constructor(
    val height: Int = 1080,
    val fps: Int = 30,
    val maxBitrate: Int = 0,
    val simulcast: Boolean = true,
    val codec: AppVideoCodec = AppVideoCodec.AUTO,
)
