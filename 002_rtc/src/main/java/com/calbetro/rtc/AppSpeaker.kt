package com.calbetro.rtc

/** Active speaker with level. */
internal data class AppSpeaker(val uid: String, val level: Float)
