package com.calbetro.rtc

/** Remote quality level. */
internal enum class AppRemoteQuality { LOW, MEDIUM, HIGH }
