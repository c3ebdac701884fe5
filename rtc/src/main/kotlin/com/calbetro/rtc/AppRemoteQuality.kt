package com.calbetro.rtc

/** Remote quality level. */
enum class AppRemoteQuality { LOW, MEDIUM, HIGH }
