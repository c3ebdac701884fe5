package com.calbetro.rtc

/** Per-remote media quality sample. */
data class AppRemoteStats(
    val uid: String,
    val videoFps: Int,
    val videoWidth: Int,
    val videoHeight: Int,
    val videoFreezeCount: Int,
    val videoPacketsLost: Long,
    val audioPacketsLost: Long,
    val audioJitterMs: Int,
)
