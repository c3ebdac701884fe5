package com.calbetro.rtc

/** Network quality level. */
internal enum class AppNetworkQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }
