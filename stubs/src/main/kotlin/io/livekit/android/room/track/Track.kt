// Stand-in for the LiveKit Android SDK's tracks, publications and track options (see README.md).
// Local tracks run the stand-in devices; remote tracks take what the stand-in server forwards and
// count it for their inbound-rtp stats.
package io.livekit.android.room.track

import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt

enum class DataPublishReliability { RELIABLE, LOSSY }
enum class VideoQuality { LOW, MEDIUM, HIGH }
enum class CameraPosition { FRONT, BACK }

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)
data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

enum class VideoPreset169(val capture: VideoCaptureParameter, val encoding: VideoEncoding) {
    H360(VideoCaptureParameter(640, 360, 30), VideoEncoding(450_000, 30)),
    H540(VideoCaptureParameter(960, 540, 30), VideoEncoding(800_000, 30)),
    H720(VideoCaptureParameter(1280, 720, 30), VideoEncoding(1_700_000, 30)),
    H1080(VideoCaptureParameter(1920, 1080, 30), VideoEncoding(3_000_000, 30)),
}

data class LocalVideoTrackOptions(
    val position: CameraPosition = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoPreset169.H720.capture,
)

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
)

/** Counts what a track carried, for the stats reports. */
internal class TrackCounters {
    @Volatile var bytes = 0L
    @Volatile var packets = 0L
    @Volatile var lost = 0L
    @Volatile var frames = 0L
    @Volatile var width = 0
    @Volatile var height = 0
    @Volatile var freezes = 0
    @Volatile var jitterDelaySeconds = 0.0
    @Volatile var samplesEmitted = 0L
    private val frameTimes = ArrayDeque<Long>()
    private var lastFrameAt = 0L
    private var meanGapNs = 0.0

    /** Notes a video frame; a gap of three times the mean and at least 150 ms more is a freeze. */
    @Synchronized internal fun frame(nowNs: Long, width: Int, height: Int) {
        frames++
        this.width = width
        this.height = height
        if (lastFrameAt != 0L) {
            val gap = (nowNs - lastFrameAt).toDouble()
            if (meanGapNs > 0 && gap > maxOf(3 * meanGapNs, meanGapNs + 150e6)) freezes++
            meanGapNs = if (meanGapNs == 0.0) gap else meanGapNs * 0.9 + gap * 0.1
        }
        lastFrameAt = nowNs
        frameTimes.addLast(nowNs)
        while (frameTimes.isNotEmpty() && nowNs - frameTimes.first() > 1_000_000_000L) frameTimes.removeFirst()
    }

    @Synchronized internal fun fps(nowNs: Long): Int = frameTimes.count { nowNs - it <= 1_000_000_000L }
}

abstract class Track(val sid: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO }

    internal val counters = TrackCounters()

    /** This track's rtp stats. */
    open fun getRTCStats(callback: RTCStatsCollectorCallback) {
        // The report holds only this track's rtp entries, whereas the SDK's report comes from the
        // peer connection and also has entries such as codec and transport.
        callback.onStatsDelivered(RTCStatsReport(System.nanoTime() / 1000.0, rtpStats().associateBy { it.id }))
    }

    internal abstract fun rtpStats(): List<RTCStats>
}

abstract class VideoTrack(sid: String) : Track(sid, Kind.VIDEO) {
    protected val sinks = CopyOnWriteArrayList<VideoSink>()
    fun addRenderer(renderer: VideoSink) { sinks.addIfAbsent(renderer) }
    fun removeRenderer(renderer: VideoSink) { sinks.remove(renderer) }
    internal fun render(frame: VideoFrame) = sinks.forEach { it.onFrame(frame) }
}

abstract class AudioTrack(sid: String) : Track(sid, Kind.AUDIO)

class LocalVideoTrack internal constructor(
    sid: String,
    private val room: Room,
    options: LocalVideoTrackOptions,
    internal val encoding: VideoEncoding,
) : VideoTrack(sid) {
    @Volatile var options: LocalVideoTrackOptions = options
        private set
    private var capturer: CameraCapturer? = null

    internal fun startCapture() {
        capturer?.stop()
        val fps = minOf(options.captureParams.maxFps, encoding.maxFps).coerceAtLeast(1)
        capturer = CameraCapturer(options.position, options.captureParams, fps) { frame ->
            render(frame)
            room.sendVideo(this, frame)
        }.also { it.start() }
    }

    internal fun stopCapture() {
        capturer?.stop()
        capturer = null
    }

    fun switchCamera() {
        val next = if (options.position == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
        restartTrack(options.copy(position = next))
    }

    fun restartTrack(options: LocalVideoTrackOptions) {
        this.options = options
        if (capturer != null) startCapture()
    }

    override fun rtpStats() = room.outboundStats(this)
}

class LocalAudioTrack internal constructor(sid: String, private val room: Room, val options: LocalAudioTrackOptions) : AudioTrack(sid) {
    private var capturer: MicCapturer? = null

    internal fun startCapture() {
        // The noise suppression, echo cancellation and gain flags in options are never read here,
        // whereas the SDK turns them into WebRTC audio constraints for capture.
        capturer = MicCapturer(room.audioDeviceModule, room.capturePostProcessor) { pcm, at -> room.sendAudio(this, pcm, at) }.also { it.start() }
    }

    internal fun stopCapture() {
        capturer?.stop()
        capturer = null
    }

    override fun rtpStats() = room.outboundStats(this)
}

class RemoteVideoTrack internal constructor(sid: String) : VideoTrack(sid) {
    internal fun receive(frame: VideoFrame, bytes: Int, packets: Int) {
        counters.bytes += bytes
        counters.packets += packets
        counters.frame(System.nanoTime(), frame.buffer.width, frame.buffer.height)
        render(frame)
    }

    override fun rtpStats(): List<RTCStats> {
        val c = counters
        return listOf(RTCStats(System.nanoTime() / 1000.0, "inbound-rtp", "IT$sid", mapOf(
            "kind" to "video", "bytesReceived" to c.bytes, "packetsReceived" to c.packets, "packetsLost" to c.lost,
            "framesReceived" to c.frames, "framesPerSecond" to c.fps(System.nanoTime()), "frameWidth" to c.width,
            "frameHeight" to c.height, "freezeCount" to c.freezes,
        )))
    }
}

class RemoteAudioTrack internal constructor(sid: String) : AudioTrack(sid) {
    @Volatile private var volume = 1.0
    /** RMS, in [0, 1], of the last frame as it is played out at this track's volume. */
    @Volatile var playoutLevel = 0.0
        private set

    fun setVolume(volume: Double) {
        this.volume = volume
    }

    internal fun receive(pcm: ShortArray, captureTimeNs: Long) {
        counters.bytes += pcm.size * 2
        counters.packets++
        counters.jitterDelaySeconds += (System.nanoTime() - captureTimeNs) / 1e9 * pcm.size
        counters.samplesEmitted += pcm.size
        playoutLevel = rms(pcm) * volume
    }

    override fun rtpStats(): List<RTCStats> {
        val c = counters
        return listOf(RTCStats(System.nanoTime() / 1000.0, "inbound-rtp", "IT$sid", mapOf(
            "kind" to "audio", "bytesReceived" to c.bytes, "packetsReceived" to c.packets, "packetsLost" to c.lost,
            "jitterBufferDelay" to c.jitterDelaySeconds, "jitterBufferEmittedCount" to c.samplesEmitted,
        )))
    }
}

/** The RMS of PCM16 samples, full scale 1.0. */
internal fun rms(pcm: ShortArray): Double {
    var sum = 0.0
    for (s in pcm) { val x = s / 32768.0; sum += x * x }
    return sqrt(sum / pcm.size.coerceAtLeast(1))
}

open class TrackPublication internal constructor(val sid: String, val kind: Track.Kind, val source: Source) {
    enum class Source { CAMERA, MICROPHONE }

    @Volatile open var track: Track? = null
        internal set
}

class LocalTrackPublication internal constructor(track: Track, source: Source) : TrackPublication(track.sid, track.kind, source) {
    init { this.track = track }
}

class RemoteTrackPublication internal constructor(sid: String, kind: Track.Kind, source: Source) : TrackPublication(sid, kind, source) {
    @Volatile var subscriptionAllowed = true
        private set
    @Volatile var videoQuality = VideoQuality.HIGH
        private set

    /** Whether the server forwards this track's media to this subscriber. */
    fun setEnabled(enabled: Boolean) {
        subscriptionAllowed = enabled
    }

    fun setVideoQuality(quality: VideoQuality) {
        videoQuality = quality
    }
}
