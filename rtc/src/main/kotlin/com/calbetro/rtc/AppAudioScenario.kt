package com.calbetro.rtc

/** App-facing audio scenario. */
public enum class AppAudioScenario {
    /** Call-style audio. */
    CALL,
    /** Media audio. */
    MEDIA,
}
