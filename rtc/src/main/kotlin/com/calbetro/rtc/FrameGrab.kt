package com.calbetro.rtc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import io.livekit.android.room.track.VideoTrack
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

/**
 * Grabs one decoded frame from a [VideoTrack] and hands back a [Bitmap].
 * A registered [VideoSink] is called off-thread with a decoded frame.
 * We register, convert the first frame, hand the bitmap over, then unregister.
 *
 * Off-main: [onFrame] fires on a WebRTC thread; callers post themselves
 * to whatever thread they need. removeRenderer is deferred to a fresh thread.
 */
internal class FrameGrab(
    private val track: VideoTrack,
    private val maxEdge: Int,
    private val onFrame: (Bitmap?) -> Unit,
) : VideoSink {

    private val done = AtomicBoolean(false)

    fun start() = track.addRenderer(this)

    override fun onFrame(frame: VideoFrame) {
        // Sinks can be called again before removal takes effect; only the first frame is converted
        // and delivered.
        if (!done.compareAndSet(false, true)) return
        var bmp: Bitmap? = null
        try {
            bmp = toBitmap(frame)
        } catch (_: Throwable) {
            // caller sees null
        }
        // detach off-thread: we're on the sink thread
        Thread {
            try {
                // Removal runs on its own thread rather than inside the sink callback; failures
                // are ignored because the grab is already done.
                track.removeRenderer(this)
            } catch (_: Throwable) {
            }
        }.start()
        // May be null when conversion fails or decoding yields nothing.
        onFrame(bmp)
    }

    private fun toBitmap(frame: VideoFrame): Bitmap? {
        // toI420 may allocate a copy; it is released in finally whatever happens.
        val i420 = frame.buffer.toI420() ?: return null
        return try {
            val w = i420.width
            val h = i420.height
            // I420 → NV21, JPEG-encode the YUV planes, decode to Bitmap.
            // Odd sizes round the chroma planes up, so each chroma row is 2 * cw bytes.
            val cw = (w + 1) / 2
            val ch = (h + 1) / 2
            val nv21 = ByteArray(w * h + 2 * cw * ch)
            val y = i420.dataY
            val u = i420.dataU
            val v = i420.dataV
            val sy = i420.strideY
            val su = i420.strideU
            val sv = i420.strideV
            var o = 0
            for (row in 0 until h) {
                // Rows are copied one at a time because strideY can exceed width.
                y.position(row * sy)
                y.get(nv21, o, w)
                o += w
            }
            // interleave V then U (NV21)
            for (row in 0 until ch) {
                for (col in 0 until cw) {
                    nv21[o++] = v.get(row * sv + col)
                    nv21[o++] = u.get(row * su + col)
                }
            }
            val out = ByteArrayOutputStream()
            YuvImage(nv21, ImageFormat.NV21, w, h, intArrayOf(w, cw * 2))
                .compressToJpeg(Rect(0, 0, w, h), 85, out)
            val bytes = out.toByteArray()
            // optional downsample: decode close to maxEdge
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            var sample = 1
            // Doubles the sample only while the halved edge still reaches maxEdge, e.g. 1920 wide
            // with maxEdge 500 gives sample 2 (960), not 4 (480 < 500). maxEdge 0 or less keeps
            // full size.
            while (maxEdge > 0 && max(opts.outWidth, opts.outHeight) / (sample * 2) >= maxEdge) sample *= 2
            val opts2 = BitmapFactory.Options().apply { inSampleSize = sample }
            var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts2) ?: return null
            // Frames carry rotation as metadata; rotating here makes the bitmap upright.
            if (frame.rotation != 0) {
                val m = Matrix().apply { postRotate(frame.rotation.toFloat()) }
                bmp = Bitmap.createBitmap(
                    bmp, 0, 0, bmp.width, bmp.height, m, true,
                )
            }
            bmp
        } finally {
            i420.release()
        }
    }
}
