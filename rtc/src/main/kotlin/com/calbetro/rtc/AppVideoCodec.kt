package com.calbetro.rtc

/** Video codec preference. */
enum class AppVideoCodec { AUTO, VP8, H264 }
