package com.calbetro.rtc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

class MicProcessorTest {
    private fun block(vararg samples: Float): ByteBuffer =
        ByteBuffer.allocateDirect(samples.size * 4).order(ByteOrder.nativeOrder()).apply { samples.forEach { putFloat(it) }; flip() }

    private fun constant(value: Float, n: Int = 480) = block(*FloatArray(n) { value })

    /** Runs [times] blocks of [value] through [p] and gives the last output's RMS. */
    private fun run(p: MicProcessor, value: Float, times: Int): Float {
        var out = 0f
        repeat(times) {
            val b = constant(value)
            p.processAudio(1, 480, b)
            val f = b.asFloatBuffer()
            out = sqrt((0 until 480).sumOf { (f.get(it) * f.get(it)).toDouble() } / 480).toFloat()
        }
        return out
    }

    @Test
    fun unityWithTheGateOffAndNoAgcLeavesAudioUntouched() {
        val p = MicProcessor(100, AppNoiseSuppressionLevel.OFF.thresholdDbfs, 0)
        assertFalse(p.isEnabled())
        val b = block(0.9f, -0.95f)
        p.processAudio(1, 2, b)
        assertEquals(0.9f, b.getFloat(0))
        assertEquals(-0.95f, b.getFloat(4))
        assertTrue(MicProcessor(100, AppNoiseSuppressionLevel.LOW.thresholdDbfs, 0).isEnabled())
    }

    @Test
    fun theSoftGateFloorsNoiseToATenthAndOpensFastForSpeech() {
        val p = MicProcessor(100, AppNoiseSuppressionLevel.VERY_HIGH.thresholdDbfs, 0)
        // 0.001 is -60 dBFS, under the -42 dBFS gate: it closes slowly, to 10 % and no further.
        assertEquals(0.001f * 0.955f, run(p, 0.001f, 1), 1e-6f)
        assertEquals(0.0001f, run(p, 0.001f, 300), 1e-6f)
        // 0.1 is -20 dBFS: the gain moves half the gap per block.
        assertEquals(0.1f * 0.55f, run(p, 0.1f, 1), 1e-4f)
        assertEquals(0.1f, run(p, 0.1f, 30), 1e-4f)
    }

    @Test
    fun agcRaisesQuietSpeechSlowlyUpToItsCeilingAndCutsLoudSpeechFast() {
        val p = MicProcessor(100, AppNoiseSuppressionLevel.OFF.thresholdDbfs, -20)
        // 0.01 is -40 dBFS: 20 dB wanted, held at the 8x ceiling.
        assertEquals(0.01f * (1f + 7f * 0.02f), run(p, 0.01f, 1), 1e-5f)
        assertEquals(0.08f, run(p, 0.01f, 600), 1e-4f)
        // 0.5 is -6 dBFS: the wanted gain of 0.2 clamps to 0.25, approached at 30 % a block.
        val loud = run(p, 0.5f, 1)
        assertTrue(loud < 0.5f * 8f * 0.75f)
        assertEquals(0.125f, run(p, 0.5f, 60), 1e-3f)
    }

    @Test
    fun theLimiterSquashesSamplesPastTheKneeSymmetrically() {
        val p = MicProcessor(400, AppNoiseSuppressionLevel.OFF.thresholdDbfs, 0)
        val b = block(0.1f, 0.5f, -0.5f)
        p.processAudio(1, 3, b)
        assertEquals(0.4f, b.getFloat(0), 1e-6f)
        // 2.0 is 1.2 past the 0.8 knee: 0.8 + 0.2 * (1 - e^-6).
        assertEquals(0.9995f, b.getFloat(4), 1e-4f)
        assertEquals(-0.9995f, b.getFloat(8), 1e-4f)
    }
}
