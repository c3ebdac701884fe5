package com.calbetro.rtc

/** Active speaker with level. */
data class AppSpeaker(val uid: String, val level: Float)
