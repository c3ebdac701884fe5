// Stand-in devices for the LiveKit Android SDK's stand-in (see README.md): a camera that sends
// solid I420 frames (the front camera's differ from the back one's), and a microphone that reads
// android.media.AudioRecord, as WebRTC's audio device module would.
package io.livekit.android.room.track

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.livekit.android.audio.AudioProcessorInterface
import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Runs [step] every [periodNs] on its own thread until stopped. */
internal abstract class DeviceThread(private val name: String, private val periodNs: Long) {
    @Volatile private var running = false
    private var thread: Thread? = null

    fun start() {
        running = true
        thread = Thread({
            var next = System.nanoTime()
            onStart()
            try {
                while (running) {
                    step()
                    next += periodNs
                    val wait = next - System.nanoTime()
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
                }
            } catch (_: InterruptedException) {
            } finally {
                onStop()
            }
        }, name).apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        thread?.let { if (it !== Thread.currentThread()) it.interrupt() }
        thread = null
    }

    open fun onStart() {}
    open fun onStop() {}
    abstract fun step()
}

internal class CameraCapturer(
    position: CameraPosition,
    params: VideoCaptureParameter,
    fps: Int,
    private val onFrame: (VideoFrame) -> Unit,
) : DeviceThread("stub-camera", 1_000_000_000L / fps) {
    private val buffer = if (position == CameraPosition.FRONT) {
        JavaI420Buffer.solid(params.width, params.height, 120, 90, 200)
    } else {
        JavaI420Buffer.solid(params.width, params.height, 90, 200, 110)
    }

    /**
     * Every frame carries rotation 0 and the same solid-colour buffer made at construction,
     * whereas the SDK's camera capturer delivers real camera images with the sensor's rotation.
     */
    override fun step() = onFrame(VideoFrame(buffer, 0, System.nanoTime()))
}

/**
 * Reads 10 ms PCM16 frames at 48 kHz mono, hands each to the module's buffer callback, then to
 * the capture post-processor as floats in [-1, 1], and passes the result on.
 */
internal class MicCapturer(
    private val adm: JavaAudioDeviceModule,
    private val processor: AudioProcessorInterface?,
    private val onFrame: (ShortArray, Long) -> Unit,
) : DeviceThread("stub-microphone", 10_000_000L) {
    private var record: AudioRecord? = null
    private val pcm = ShortArray(FRAME)
    private val bytes = ByteBuffer.allocateDirect(FRAME * 2).order(ByteOrder.nativeOrder())
    private val floats = ByteBuffer.allocateDirect(FRAME * 4).order(ByteOrder.nativeOrder())

    override fun onStart() {
        record = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, FRAME * 2 * 4,
        ).apply { startRecording() }
        processor?.initializeAudioProcessing(RATE, 1)
    }

    override fun onStop() {
        record?.run { stop(); release() }
        record = null
    }

    override fun step() {
        val read = record?.read(pcm, 0, FRAME) ?: return
        if (read <= 0) return
        val at = System.nanoTime()
        for (i in 0 until FRAME) bytes.putShort(i * 2, if (i < read) pcm[i] else 0)
        val captureTimeNs = adm.audioBufferCallback?.onBuffer(bytes, AudioFormat.ENCODING_PCM_16BIT, 1, RATE, FRAME * 2, at) ?: at
        if (processor?.isEnabled() == true) {
            for (i in 0 until FRAME) floats.putFloat(i * 4, bytes.getShort(i * 2) / 32768f)
            processor.processAudio(1, FRAME, floats)
            for (i in 0 until FRAME) {
                val s = (floats.getFloat(i * 4) * 32768f).toInt()
                bytes.putShort(i * 2, s.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
            }
        }
        onFrame(ShortArray(FRAME) { bytes.getShort(it * 2) }, captureTimeNs)
    }

    companion object {
        const val RATE = 48_000
        const val FRAME = RATE / 100
    }
}
