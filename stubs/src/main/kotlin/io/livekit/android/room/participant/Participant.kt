// Stand-in for the LiveKit Android SDK's participants (see README.md). Their state is what the
// stand-in server last told this room; the local participant publishes through its room.
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset169
import java.util.concurrent.ConcurrentHashMap

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

/**
 * Only canPublish is kept here, while the SDK's ParticipantPermission also carries fields such as
 * canSubscribe and canPublishData.
 */
data class ParticipantPermission(val canPublish: Boolean = true)

data class BackupVideoCodec(val codec: String = "vp8", val encoding: VideoEncoding? = null, val simulcast: Boolean = true)

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val videoCodec: String = "vp8",
    val backupCodec: BackupVideoCodec? = null,
)

data class AudioTrackPublishDefaults(val audioBitrate: Int? = 20_000, val dtx: Boolean = true, val red: Boolean = true)

open class Participant internal constructor(identity: String?) {
    @JvmInline value class Identity(val value: String)

    @Volatile var identity: Identity? = identity?.let { Identity(it) }
        internal set
    @Volatile var name: String? = null
        internal set
    @Volatile var metadata: String? = null
        internal set
    @Volatile var permissions: ParticipantPermission? = null
        internal set
    @Volatile var audioLevel: Float = 0f
        internal set
    @Volatile var isSpeaking: Boolean = false
        internal set
    @Volatile var connectionQuality: ConnectionQuality = ConnectionQuality.UNKNOWN
        internal set

    /** Publications by track sid. */
    val trackPublications: MutableMap<String, TrackPublication> = ConcurrentHashMap()

    val audioTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = trackPublications.values.filter { it.kind == Track.Kind.AUDIO }.map { it to it.track }
    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = trackPublications.values.filter { it.kind == Track.Kind.VIDEO }.map { it to it.track }

    val isMicrophoneEnabled: Boolean
        get() = trackPublications.values.any { it.source == TrackPublication.Source.MICROPHONE }
    val isCameraEnabled: Boolean
        get() = trackPublications.values.any { it.source == TrackPublication.Source.CAMERA }
}

class RemoteParticipant internal constructor(identity: String) : Participant(identity)

class LocalParticipant internal constructor(private val room: Room) : Participant(null) {
    var videoTrackCaptureDefaults: LocalVideoTrackOptions = LocalVideoTrackOptions()
    var videoTrackPublishDefaults: VideoTrackPublishDefaults = VideoTrackPublishDefaults(VideoPreset169.H720.encoding)
    var audioTrackCaptureDefaults: LocalAudioTrackOptions = LocalAudioTrackOptions()
    var audioTrackPublishDefaults: AudioTrackPublishDefaults = AudioTrackPublishDefaults()

    /** Publishes (true) or unpublishes (false) the microphone. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = room.setSourceEnabled(TrackPublication.Source.MICROPHONE, enabled)

    /** Publishes (true) or unpublishes (false) the camera. */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean = room.setSourceEnabled(TrackPublication.Source.CAMERA, enabled)

    suspend fun publishData(data: ByteArray, reliability: DataPublishReliability = DataPublishReliability.RELIABLE, topic: String? = null) =
        room.sendData(data, reliability, topic)
}
