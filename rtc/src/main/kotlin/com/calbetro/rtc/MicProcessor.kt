package com.calbetro.rtc

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Software mic pre-processor: [gainPercent] is a sender boost/cut,
 * [gateThresholdDbfs] a SOFT, level-calibrated noise gate (attenuates, never
 * mutes), and [agcTargetDbfs] a slow automatic-gain loop. Processes float32
 * samples in place. Knobs are volatile for live tuning.
 */
public class MicProcessor(
    @Volatile public var gainPercent: Int,
    @Volatile public var gateThresholdDbfs: Float,
    @Volatile public var agcTargetDbfs: Int,
) : AudioProcessorInterface {

    private var gateGain = 1f
    private var agcGain = 1f

    override fun isEnabled(): Boolean =
        gainPercent != 100 || gateThresholdDbfs > Float.NEGATIVE_INFINITY || agcTargetDbfs != 0

    override fun getName(): String = "calbetro-mic"

    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {
        gateGain = 1f
        agcGain = 1f
    }

    override fun resetAudioProcessing(newRate: Int) {
        gateGain = 1f
        agcGain = 1f
    }

    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        val fb = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        val n = numBands * numFrames
        if (n == 0) return

        // Block RMS in dBFS (full scale = 1.0).
        var sum = 0.0
        for (i in 0 until n) {
            val v = fb.get(i)
            sum += (v * v).toDouble()
        }
        // The 1e-9 keeps log10 finite on digital silence, which then reads about -180 dBFS.
        val rms = sqrt(sum / n) + 1e-9
        val dbfs = (20.0 * log10(rms)).toFloat()
        val speaking = dbfs >= gateThresholdDbfs

        // Soft gate: fast open, slow close — tracks speech, floors noise to ~10%.
        val gateTarget = if (speaking) 1f else GATE_FLOOR
        // Per block the gain moves half the gap when opening but only 5% when closing, so speech
        // onsets pass quickly.
        gateGain += (gateTarget - gateGain) * if (gateTarget > gateGain) 0.5f else 0.05f

        // AGC: only while speaking (don't pump on the noise floor).
        if (agcTargetDbfs != 0 && speaking) {
            // For example, a target of -20 and a block at -38 dBFS gives 10^(18/20) ≈ 7.94, just
            // under the 8x ceiling.
            val wanted = 10.0.pow(((agcTargetDbfs - dbfs).toDouble()) / 20.0).toFloat().coerceIn(AGC_MIN, AGC_MAX)
            // Loud blocks pull the gain down quickly (0.3) while quiet speech raises it slowly
            // (0.02).
            agcGain += (wanted - agcGain) * if (wanted < agcGain) 0.3f else 0.02f
        } else if (agcTargetDbfs == 0) {
            // With AGC off the gain resets to unity; with AGC on and no speech it holds its last
            // value.
            agcGain = 1f
        }

        val g = gateGain * agcGain * (gainPercent / 100f)
        // Exact unity gain skips the write pass and leaves the buffer untouched.
        if (g == 1f) return
        for (i in 0 until n) {
            val x = fb.get(i) * g
            // Soft-limit anything pushed past the knee instead of hard-clipping.
            val a = abs(x)
            val y = if (a > KNEE) {
                val sign = if (x < 0) -1f else 1f
                val over = a - KNEE
                // For example, |x| = 1.0 gives over 0.2 and output 0.8 + 0.2·(1 − e⁻¹) ≈ 0.926;
                // output never reaches 1.0.
                sign * (KNEE + (1f - KNEE) * (1f - exp(-over / (1f - KNEE))))
            } else x
            fb.put(i, y)
        }
    }

    private companion object {
        const val KNEE = 0.8f        // soft-limiter knee
        const val GATE_FLOOR = 0.1f  // closed-gate attenuation (10%, never mutes)
        const val AGC_MIN = 0.25f
        const val AGC_MAX = 8f       // +18 dB ceiling
    }
}
