package com.calbetro.rtc

/** Network quality level. */
enum class AppNetworkQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }
