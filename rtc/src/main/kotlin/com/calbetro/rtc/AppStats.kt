package com.calbetro.rtc

/** Aggregated network + quality stats. */
data class AppStats(
    val rttMs: Int,
    val uploadLoss: Float,
    val downloadLoss: Float,
    val uploadBitrate: Int,
    val downloadBitrate: Int,
    val quality: AppNetworkQuality,
)
