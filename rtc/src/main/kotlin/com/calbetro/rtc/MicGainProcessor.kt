package com.calbetro.rtc

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** Mic input gain with a soft-knee safety limiter. 100 = unity.
 *  Gain is applied in float and anything above a knee is squashed.
 *  [isEnabled] is false at unity gain. */
internal class MicGainProcessor(@Volatile var gainPercent: Int) : AudioProcessorInterface {
    /**
     * At 100 the processor reports disabled, and processAudio also returns early.
     */
    override fun isEnabled() = gainPercent != 100
    override fun getName() = "calbetro-mic-gain"
    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {}
    override fun resetAudioProcessing(newRate: Int) {}
    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        val g = gainPercent / 100f
        if (g == 1f) return
        // Samples are read as native-order floats and rewritten in place.
        val fb = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        val n = numBands * numFrames
        for (i in 0 until n) {
            var y = fb.get(i) * g
            val a = abs(y)
            // Soft knee: unity below 0.8, smooth asymptote toward 1.0 above.
            if (a > KNEE) {
                val over = a - KNEE
                // Asymptotic ceiling at 1.0.
                val limited = KNEE + (1f - KNEE) * (1f - kotlin.math.exp(-over / (1f - KNEE)))
                // Sign is restored so the limiter is symmetric.
                y = if (y < 0f) -limited else limited
            }
            fb.put(i, y)
        }
    }
    private companion object { const val KNEE = 0.8f }
}
