package com.calbetro.rtc

/**
 * Noise-suppression aggressiveness. The mic processor applies a SOFT,
 * level-calibrated noise gate (an attenuator, NOT a hard mute); blocks below
 * the threshold are attenuated.
 */
public enum class AppNoiseSuppressionLevel(internal val thresholdDbfs: Float) {
    /**
     * Negative infinity makes every block count as speaking, so this gate never closes.
     */
    OFF(Float.NEGATIVE_INFINITY),  // gate open — pass everything
    LOW(-60f),
    MODERATE(-54f),
    HIGH(-48f),
    VERY_HIGH(-42f),    // strictest gate
}
