// Stand-in for the WebRTC classes that the LiveKit Android SDK ships (see README.md): frames, sinks
// and stats reports, with the members this library calls.
package livekit.org.webrtc

import java.nio.ByteBuffer

/** Receives video frames. */
fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    interface Buffer {
        val width: Int
        val height: Int
        fun toI420(): I420Buffer?
        fun retain() {}
        fun release() {}
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }
}

/** An I420 frame held in Java memory; each read of a plane gives its own view of it. */
class JavaI420Buffer(
    override val width: Int,
    override val height: Int,
    private val y: ByteBuffer,
    private val u: ByteBuffer,
    private val v: ByteBuffer,
) : VideoFrame.I420Buffer {
    override val dataY: ByteBuffer get() = y.duplicate()
    override val dataU: ByteBuffer get() = u.duplicate()
    override val dataV: ByteBuffer get() = v.duplicate()
    override val strideY: Int get() = width
    override val strideU: Int get() = (width + 1) / 2
    override val strideV: Int get() = (width + 1) / 2
    override fun toI420(): VideoFrame.I420Buffer = this

    companion object {
        /** A frame of one colour, given as its Y, U and V values. */
        fun solid(width: Int, height: Int, y: Int, u: Int, v: Int): JavaI420Buffer {
            val chroma = ((width + 1) / 2) * ((height + 1) / 2)
            fun plane(size: Int, value: Int) = ByteBuffer.allocateDirect(size).apply {
                repeat(size) { put(value.toByte()) }
                flip()
            }
            return JavaI420Buffer(width, height, plane(width * height, y), plane(chroma, u), plane(chroma, v))
        }
    }
}

class RTCStats(val timestampUs: Double, val type: String, val id: String, val members: Map<String, Any>)

class RTCStatsReport(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
