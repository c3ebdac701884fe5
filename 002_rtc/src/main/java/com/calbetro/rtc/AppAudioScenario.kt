package com.calbetro.rtc

/**
 * Two audio modes only; nothing here maps them to platform audio settings or says which is the
 * default.
 */
enum class AppAudioScenario { CALL, MEDIA }
