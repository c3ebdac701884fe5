package com.calbetro.rtc

/** Video codec preference. */
internal enum class AppVideoCodec { AUTO, VP8, H264 }
