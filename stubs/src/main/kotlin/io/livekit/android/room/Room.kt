// Stand-in for the LiveKit Android SDK's Room (see README.md). It talks to the in-process
// stand-in server (io.livekit.android.stub.LiveKitServer): it publishes the local devices' media and
// data there, takes what the server forwards and signals, and reports both as room events and stats.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioHandler
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.stub.LiveKitServer
import io.livekit.android.stub.PeerInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class Room internal constructor(
    context: Context,
    options: RoomOptions,
    audioType: AudioType,
    internal val audioDeviceModule: JavaAudioDeviceModule,
    internal val capturePostProcessor: AudioProcessorInterface?,
) {
    @Volatile var name: String? = null
        private set
    val localParticipant = LocalParticipant(this).apply {
        options.videoTrackCaptureDefaults?.let { videoTrackCaptureDefaults = it }
        options.videoTrackPublishDefaults?.let { videoTrackPublishDefaults = it }
        options.audioTrackCaptureDefaults?.let { audioTrackCaptureDefaults = it }
        options.audioTrackPublishDefaults?.let { audioTrackPublishDefaults = it }
    }
    private val remotes = ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remotes
    private val mutableEvents = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 4096)
    val events: SharedFlow<RoomEvent> = mutableEvents
    val audioHandler: AudioHandler = AudioSwitchHandler(context, audioType.audioMode)

    @Volatile private var session: LiveKitServer.Session? = null
    private var autoSubscribe = true
    private val dataSent = AtomicLong()
    private val dataMessagesSent = AtomicLong()
    private val dataReceived = AtomicLong()
    private val dataMessagesReceived = AtomicLong()
    @Volatile private var roundTripSeconds = 0.0

    /** Joins the room that [token] names on the stand-in server at [url]. */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) = withContext(Dispatchers.IO) {
        check(session == null) { "Room is already connected" }
        autoSubscribe = options.autoSubscribe
        LiveKitServer.at(url).join(this@Room, token)
        Unit
    }

    fun disconnect() {
        val s = session ?: return
        s.server.leave(s)
        closed(DisconnectReason.CLIENT_INITIATED)
    }

    /**
     * Here release only disconnects, so the room can connect again. The SDK's release also frees
     * the room's resources, and a released room must not connect again.
     */
    fun release() = disconnect()

    /**
     * Only sets the renderer's flag. The SDK's version also sets the renderer up with the room's
     * EGL context.
     */
    fun initVideoRenderer(viewRenderer: TextureViewRenderer) = viewRenderer.init()

    /** Stats of what this room sent: outbound-rtp and remote-inbound-rtp per track, data, link. */
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) {
        val stats = localParticipant.trackPublications.values.mapNotNull { it.track }.flatMap { outboundStats(it) } +
            RTCStats(now(), "data-channel", "DC", mapOf("bytesSent" to dataSent.get(), "messagesSent" to dataMessagesSent.get()))
        // The report is built and delivered on the caller's thread before this returns. The SDK
        // gathers WebRTC stats and delivers them asynchronously.
        callback.onStatsDelivered(report(stats + candidatePair()))
    }

    /** Stats of what this room received: inbound-rtp per subscribed track, data, link. */
    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        val stats = remotes.values.flatMap { it.trackPublications.values }.mapNotNull { it.track }.flatMap { it.rtpStats() } +
            RTCStats(now(), "data-channel", "DC", mapOf("bytesReceived" to dataReceived.get(), "messagesReceived" to dataMessagesReceived.get()))
        callback.onStatsDelivered(report(stats + candidatePair()))
    }

    private fun now() = System.nanoTime() / 1000.0
    private fun report(stats: List<RTCStats>) = RTCStatsReport(now(), stats.associateBy { it.id })

    private fun candidatePair(): RTCStats {
        val s = session
        if (s != null && s.linkUp) {
            val started = System.nanoTime()
            s.server.ping()
            // The round trip is the time one in-process ping takes, not a network round trip, so
            // it stays near zero. While the link is down, the last value measured is reported
            // again.
            roundTripSeconds = (System.nanoTime() - started) / 1e9
        }
        val state = if (s != null && s.linkUp) "succeeded" else "failed"
        return RTCStats(now(), "candidate-pair", "CP", mapOf("state" to state, "currentRoundTripTime" to roundTripSeconds))
    }

    internal fun outboundStats(track: Track): List<RTCStats> {
        val c = track.counters
        val kind = track.kind.name.lowercase()
        return listOf(
            RTCStats(now(), "outbound-rtp", "OT${track.sid}", mapOf("kind" to kind, "bytesSent" to c.bytes, "packetsSent" to c.packets, "framesSent" to c.frames)),
            RTCStats(now(), "remote-inbound-rtp", "RI${track.sid}", mapOf("kind" to kind, "packetsLost" to c.lost)),
        )
    }

    // ── the local participant's publishing ──

    internal suspend fun setSourceEnabled(source: TrackPublication.Source, enabled: Boolean): Boolean {
        val s = session ?: throw IllegalStateException("Room is not connected")
        val lp = localParticipant
        val current = lp.trackPublications.values.firstOrNull { it.source == source }
        if (enabled == (current != null)) return true
        if (current != null) {
            stopCapture(current.track)
            lp.trackPublications.remove(current.sid)
            s.server.unpublish(s, current.sid)
            emit(RoomEvent.TrackUnpublished(this, current, lp))
            return true
        }
        if (lp.permissions?.canPublish == false) throw SecurityException("insufficient permissions to publish")
        val sid = "TR_" + trackCounter.incrementAndGet()
        val track = if (source == TrackPublication.Source.CAMERA) {
            LocalVideoTrack(sid, this, lp.videoTrackCaptureDefaults, lp.videoTrackPublishDefaults.videoEncoding ?: DEFAULT_ENCODING)
        } else {
            LocalAudioTrack(sid, this, lp.audioTrackCaptureDefaults)
        }
        val publication = LocalTrackPublication(track, source)
        lp.trackPublications[sid] = publication
        emit(RoomEvent.TrackPublished(this, publication, lp))
        s.server.publish(s, publication)
        when (track) {
            is LocalVideoTrack -> track.startCapture()
            is LocalAudioTrack -> track.startCapture()
        }
        return true
    }

    private fun stopCapture(track: Track?) = when (track) {
        is LocalVideoTrack -> track.stopCapture()
        is LocalAudioTrack -> track.stopCapture()
        else -> Unit
    }

    internal fun sendVideo(track: LocalVideoTrack, frame: VideoFrame) {
        val s = session ?: return
        // The stand-in encoder spends the publish encoding's bitrate evenly over its frame rate.
        val bytes = track.encoding.maxBitrate / 8 / track.encoding.maxFps.coerceAtLeast(1)
        // For example, 600 000 bps at 30 fps gives 2500 bytes a frame, counted as (2500 + 1199) /
        // 1200 = 3 packets; no frame is actually encoded.
        val packets = (bytes + MTU - 1) / MTU
        track.counters.frames++
        if (!s.linkUp) {
            track.counters.lost += packets
            s.server.lose(s, track.sid, packets)
            return
        }
        track.counters.bytes += bytes
        track.counters.packets += packets
        s.server.forwardVideo(s, track.sid, frame, bytes, packets)
    }

    internal fun sendAudio(track: LocalAudioTrack, pcm: ShortArray, captureTimeNs: Long) {
        val s = session ?: return
        if (!s.linkUp) {
            track.counters.lost++
            s.server.lose(s, track.sid, 1)
            return
        }
        track.counters.bytes += pcm.size * 2
        track.counters.packets++
        s.server.forwardAudio(s, track.sid, pcm, captureTimeNs)
    }

    internal fun sendData(data: ByteArray, reliability: DataPublishReliability, topic: String?) {
        val s = session ?: throw IllegalStateException("Room is not connected")
        if (!s.linkUp) {
            if (reliability == DataPublishReliability.RELIABLE) throw IllegalStateException("Room is reconnecting")
            return
        }
        dataSent.addAndGet(data.size.toLong())
        dataMessagesSent.incrementAndGet()
        s.server.data(s, data, topic)
    }

    // ── what the server signals (called under the server's lock, so in order) ──

    internal fun signalConnected(s: LiveKitServer.Session, self: PeerInfo, peers: List<PeerInfo>) {
        session = s
        name = s.roomName
        localParticipant.apply {
            identity = Participant.Identity(self.identity)
            name = self.name
            metadata = self.metadata
            permissions = self.permission
        }
        remotes.clear()
        for (p in peers) remotes[Participant.Identity(p.identity)] = remoteFrom(p)
        audioHandler.start()
    }

    private fun remoteFrom(p: PeerInfo) = RemoteParticipant(p.identity).apply {
        name = p.name
        metadata = p.metadata
        permissions = p.permission
        for (t in p.tracks) trackPublications[t.sid] = RemoteTrackPublication(t.sid, t.kind, t.source)
    }

    internal fun signalParticipantJoined(p: PeerInfo) {
        val participant = remoteFrom(p)
        remotes[Participant.Identity(p.identity)] = participant
        emit(RoomEvent.ParticipantConnected(this, participant))
    }

    internal fun signalParticipantLeft(identity: String) {
        val participant = remotes.remove(Participant.Identity(identity)) ?: return
        emit(RoomEvent.ParticipantDisconnected(this, participant))
    }

    internal fun signalParticipantUpdated(identity: String, metadata: String?, permission: ParticipantPermission) {
        val p = participantFor(identity) ?: return
        val oldMetadata = p.metadata
        val oldPermission = p.permissions
        p.metadata = metadata
        p.permissions = permission
        if (oldMetadata != metadata) emit(RoomEvent.ParticipantMetadataChanged(this, p, oldMetadata))
        if (oldPermission != permission) emit(RoomEvent.ParticipantPermissionsChanged(this, p, permission, oldPermission))
    }

    /** Returns true when this room subscribes to the new track. */
    internal fun signalTrackPublished(identity: String, sid: String, kind: Track.Kind, source: TrackPublication.Source): Boolean {
        val p = remotes[Participant.Identity(identity)] ?: return false
        val publication = RemoteTrackPublication(sid, kind, source)
        p.trackPublications[sid] = publication
        emit(RoomEvent.TrackPublished(this, publication, p))
        return autoSubscribe && signalSubscribed(identity, sid)
    }

    internal fun signalSubscribed(identity: String, sid: String): Boolean {
        val p = remotes[Participant.Identity(identity)] ?: return false
        val publication = p.trackPublications[sid] ?: return false
        if (publication.track != null) return false
        val track = if (publication.kind == Track.Kind.VIDEO) RemoteVideoTrack(sid) else RemoteAudioTrack(sid)
        publication.track = track
        emit(RoomEvent.TrackSubscribed(this, track, publication, p))
        return true
    }

    internal fun signalLocalSubscribed(sid: String, subscriber: String) {
        val publication = localParticipant.trackPublications[sid] as? LocalTrackPublication ?: return
        val p = remotes[Participant.Identity(subscriber)] ?: return
        emit(RoomEvent.LocalTrackSubscribed(this, publication, p))
    }

    internal fun signalTrackUnpublished(identity: String, sid: String) {
        val p = remotes[Participant.Identity(identity)] ?: return
        val publication = p.trackPublications.remove(sid) ?: return
        emit(RoomEvent.TrackUnpublished(this, publication, p))
    }

    internal fun signalData(identity: String, data: ByteArray, topic: String?) {
        val s = session ?: return
        if (!s.linkUp) return
        dataReceived.addAndGet(data.size.toLong())
        dataMessagesReceived.incrementAndGet()
        emit(RoomEvent.DataReceived(this, data, remotes[Participant.Identity(identity)], topic))
    }

    internal fun signalSpeakers(levels: Map<String, Float>, speakers: List<String>) {
        for (p in listOf<Participant>(localParticipant) + remotes.values) {
            val id = p.identity?.value
            p.audioLevel = levels[id] ?: 0f
            p.isSpeaking = id in speakers
        }
        emit(RoomEvent.ActiveSpeakersChanged(this, speakers.mapNotNull { participantFor(it) }))
    }

    internal fun signalQuality(identity: String, quality: ConnectionQuality) {
        val p = participantFor(identity) ?: return
        if (p.connectionQuality == quality) return
        p.connectionQuality = quality
        emit(RoomEvent.ConnectionQualityChanged(this, p, quality))
    }

    internal fun signalReconnecting() = emit(RoomEvent.Reconnecting(this))

    internal fun signalReconnected() = emit(RoomEvent.Reconnected(this))

    /** The server ended this room's session. */
    internal fun signalRemoved(reason: DisconnectReason) = closed(reason)

    /** Media that the server forwards; lost here while this room's link is down. */
    internal fun deliverVideo(identity: String, sid: String, frame: VideoFrame, bytes: Int, packets: Int) {
        val (publication, track) = subscribed(identity, sid) ?: return
        val remote = track as? RemoteVideoTrack ?: return
        if (!publication.subscriptionAllowed) return
        if (session?.linkUp != true) remote.counters.lost += packets else remote.receive(frame, bytes, packets)
    }

    internal fun deliverAudio(identity: String, sid: String, pcm: ShortArray, captureTimeNs: Long) {
        val (publication, track) = subscribed(identity, sid) ?: return
        val remote = track as? RemoteAudioTrack ?: return
        if (!publication.subscriptionAllowed) return
        if (session?.linkUp != true) remote.counters.lost++ else remote.receive(pcm, captureTimeNs)
    }

    internal fun deliverLoss(identity: String, sid: String, packets: Int) {
        val (_, track) = subscribed(identity, sid) ?: return
        track.counters.lost += packets
    }

    private fun subscribed(identity: String, sid: String): Pair<RemoteTrackPublication, Track>? {
        val publication = remotes[Participant.Identity(identity)]?.trackPublications?.get(sid) as? RemoteTrackPublication ?: return null
        return publication to (publication.track ?: return null)
    }

    private fun participantFor(identity: String): Participant? =
        if (localParticipant.identity?.value == identity) localParticipant else remotes[Participant.Identity(identity)]

    private fun closed(reason: DisconnectReason) {
        for (publication in localParticipant.trackPublications.values) stopCapture(publication.track)
        localParticipant.trackPublications.clear()
        session = null
        remotes.clear()
        audioHandler.stop()
        emit(RoomEvent.Disconnected(this, null, reason))
    }

    private fun emit(event: RoomEvent) {
        mutableEvents.tryEmit(event)
    }

    private companion object {
        const val MTU = 1200
        val DEFAULT_ENCODING = io.livekit.android.room.track.VideoPreset169.H720.encoding
        val trackCounter = AtomicLong()
    }
}
