// Stand-in for a LiveKit server (see README.md): in-process, one per signalling URL, rooms by name.
// It reads LiveKit-shaped tokens (a JWT signed with HS256), forwards published media and data
// between the rooms' participants, measures each participant's audio level and link quality, and
// offers what an app's backend does: mint a token, update a participant's metadata or publish
// permission, remove a participant, and interrupt a participant's link.
package io.livekit.android.stub

import io.livekit.android.events.DisconnectReason
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.ParticipantPermission
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.rms
import livekit.org.webrtc.VideoFrame
import org.json.JSONObject
import java.net.ConnectException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** What a room is told of a participant. */
internal class PeerInfo internal constructor(
    val identity: String,
    val name: String?,
    val metadata: String?,
    val permission: ParticipantPermission,
    val tracks: List<TrackInfo>,
)

internal class TrackInfo internal constructor(val sid: String, val kind: Track.Kind, val source: TrackPublication.Source)

class LiveKitServer private constructor(val url: String, private val apiSecret: String) {

    internal class Session(val server: LiveKitServer, val roomName: String, val identity: String, val client: Room) {
        var name: String? = null
        var metadata: String? = null
        var permission = ParticipantPermission()
        @Volatile var linkUp = true
        val tracks = LinkedHashMap<String, TrackInfo>()
        var level = 0f
        var levelAt = 0L
        var received = 0L
        var lost = 0L

        fun info() = PeerInfo(identity, name, metadata, permission, tracks.values.toList())
    }

    private class ServerRoom {
        val members = LinkedHashMap<String, Session>()
        var speakers = emptyList<String>()
    }

    private val lock = Any()
    private val rooms = HashMap<String, ServerRoom>()
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "stub-sfu").apply { isDaemon = true } }

    init {
        executor.scheduleAtFixedRate({ synchronized(lock) { rooms.values.forEach { measure(it) } } }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    // ── what an app's backend does ──

    /** A token for [identity] to join [room]; [metadata] is the participant's metadata, such as its role. */
    @JvmOverloads
    fun createToken(identity: String, room: String, name: String? = null, metadata: String? = null, canPublish: Boolean = true): String {
        // Unlike a token from LiveKit's server SDKs, this one carries no issuer (API key), expiry
        // or not-before claim.
        val video = JSONObject().put("room", room).put("roomJoin", true).put("canPublish", canPublish)
        val claims = JSONObject().put("sub", identity).put("video", video)
        name?.let { claims.put("name", it) }
        metadata?.let { claims.put("metadata", it) }
        val body = base64(HEADER.toByteArray()) + "." + base64(claims.toString().toByteArray())
        return body + "." + base64(sign(body))
    }

    /** Changes a participant's metadata, publish permission or both; every room member hears of it. */
    @JvmOverloads
    fun updateParticipant(room: String, identity: String, metadata: String? = null, canPublish: Boolean? = null) = synchronized(lock) {
        // Only metadata and canPublish can change here, while LiveKit's UpdateParticipant also
        // takes a new name, attributes and the whole permission set.
        val s = member(room, identity)
        metadata?.let { s.metadata = it }
        canPublish?.let { s.permission = s.permission.copy(canPublish = it) }
        for (m in members(room)) m.client.signalParticipantUpdated(identity, s.metadata, s.permission)
    }

    fun removeParticipant(room: String, identity: String) = synchronized(lock) {
        val s = member(room, identity)
        leave(s)
        s.client.signalRemoved(DisconnectReason.PARTICIPANT_REMOVED)
    }

    /** Takes a participant's link down for [downMs]; it then reconnects. */
    @JvmOverloads
    fun interruptLink(room: String, identity: String, downMs: Long = 500) = synchronized(lock) {
        val s = member(room, identity)
        s.linkUp = false
        s.client.signalReconnecting()
        executor.schedule({
            synchronized(lock) {
                if (rooms[room]?.members?.get(identity) === s) {
                    s.linkUp = true
                    s.client.signalReconnected()
                }
            }
        }, downMs, TimeUnit.MILLISECONDS)
        Unit
    }

    private fun member(room: String, identity: String) =
        rooms[room]?.members?.get(identity) ?: throw IllegalArgumentException("no participant $identity in room $room")

    private fun members(room: String): List<Session> = rooms[room]?.members?.values?.toList().orEmpty()

    // ── what a room calls ──

    internal fun join(client: Room, token: String) {
        val claims = verify(token)
        val video = claims.getJSONObject("video")
        val roomName = video.getString("room")
        val identity = claims.getString("sub")
        require(identity.isNotEmpty() && roomName.isNotEmpty()) { "token names no identity or room" }
        synchronized(lock) {
            val room = rooms.getOrPut(roomName) { ServerRoom() }
            room.members[identity]?.let { old ->
                leave(old)
                old.client.signalRemoved(DisconnectReason.DUPLICATE_IDENTITY)
            }
            val s = Session(this, roomName, identity, client).apply {
                name = claims.optString("name").ifEmpty { null }
                metadata = claims.optString("metadata").ifEmpty { null }
                permission = ParticipantPermission(canPublish = video.optBoolean("canPublish", true))
            }
            val others = room.members.values.toList()
            client.signalConnected(s, s.info(), others.map { it.info() })
            for (o in others) o.client.signalParticipantJoined(s.info())
            room.members[identity] = s
            // The new subscriber's transport takes the tracks already published a moment later.
            executor.schedule({
                synchronized(lock) {
                    if (room.members[identity] !== s) return@synchronized
                    for (o in others) for (t in o.tracks.values) {
                        if (client.signalSubscribed(o.identity, t.sid)) o.client.signalLocalSubscribed(t.sid, identity)
                    }
                }
            }, SUBSCRIBE_DELAY_MS, TimeUnit.MILLISECONDS)
        }
    }

    internal fun leave(s: Session) = synchronized(lock) {
        val room = rooms[s.roomName] ?: return@synchronized
        if (room.members[s.identity] !== s) return@synchronized
        room.members.remove(s.identity)
        for (m in room.members.values) m.client.signalParticipantLeft(s.identity)
        if (room.members.isEmpty()) rooms.remove(s.roomName)
    }

    /**
     * No publish permission is checked here, while a LiveKit server refuses a track from a
     * participant whose permission does not allow publishing.
     */
    internal fun publish(s: Session, publication: LocalTrackPublication) = synchronized(lock) {
        val info = TrackInfo(publication.sid, publication.kind, publication.source)
        s.tracks[info.sid] = info
        for (m in others(s)) {
            if (m.client.signalTrackPublished(s.identity, info.sid, info.kind, info.source)) {
                s.client.signalLocalSubscribed(info.sid, m.identity)
            }
        }
    }

    internal fun unpublish(s: Session, sid: String) = synchronized(lock) {
        s.tracks.remove(sid)
        for (m in others(s)) m.client.signalTrackUnpublished(s.identity, sid)
    }

    internal fun forwardVideo(s: Session, sid: String, frame: VideoFrame, bytes: Int, packets: Int) {
        for (m in received(s, packets.toLong())) m.client.deliverVideo(s.identity, sid, frame, bytes, packets)
    }

    internal fun forwardAudio(s: Session, sid: String, pcm: ShortArray, captureTimeNs: Long) {
        val level = rms(pcm).toFloat()
        val to = synchronized(lock) {
            s.level = level
            s.levelAt = System.nanoTime()
            received(s, 1)
        }
        for (m in to) m.client.deliverAudio(s.identity, sid, pcm, captureTimeNs)
    }

    /** Packets that [s] sent while its link was down: every subscriber misses them. */
    internal fun lose(s: Session, sid: String, packets: Int) {
        val to = synchronized(lock) {
            s.lost += packets
            others(s)
        }
        for (m in to) m.client.deliverLoss(s.identity, sid, packets)
    }

    /**
     * Data goes to every other member without a check of canPublishData, which a LiveKit server
     * applies before forwarding.
     */
    internal fun data(s: Session, data: ByteArray, topic: String?) = synchronized(lock) {
        for (m in others(s)) m.client.signalData(s.identity, data, topic)
    }

    internal fun ping() = synchronized(lock) {}

    private fun received(s: Session, packets: Long): List<Session> = synchronized(lock) {
        s.received += packets
        others(s)
    }

    private fun others(s: Session): List<Session> =
        rooms[s.roomName]?.members?.values?.filter { it !== s }.orEmpty()

    /** The SFU's own measurements, each tick: audio levels, active speakers and link quality. */
    private fun measure(room: ServerRoom) {
        val now = System.nanoTime()
        val levels = HashMap<String, Float>()
        for (s in room.members.values) {
            levels[s.identity] = if (now - s.levelAt < LEVEL_TTL_NS) s.level else 0f
            val total = s.received + s.lost
            val quality = when {
                !s.linkUp -> ConnectionQuality.LOST
                total > 0 && s.lost * 10 > total -> ConnectionQuality.POOR
                total > 0 && s.lost * 50 > total -> ConnectionQuality.GOOD
                else -> ConnectionQuality.EXCELLENT
            }
            s.received = 0
            s.lost = 0
            // Every member hears every quality; a room reports only the ones that changed.
            for (m in room.members.values) m.client.signalQuality(s.identity, quality)
        }
        val speakers = levels.filterValues { it >= SPEAKING_LEVEL }.entries.sortedByDescending { it.value }.map { it.key }
        if (speakers.isNotEmpty() || room.speakers.isNotEmpty()) {
            room.speakers = speakers
            for (m in room.members.values) m.client.signalSpeakers(levels, speakers)
        }
    }

    // ── tokens ──

    private fun sign(body: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(apiSecret.toByteArray(), "HmacSHA256")) }.doFinal(body.toByteArray())

    /**
     * Only the signature and the payload's JSON are checked, while a LiveKit server also refuses a
     * token that has expired, whose issuer is no known API key, or whose video grant lacks
     * roomJoin.
     */
    private fun verify(token: String): JSONObject {
        val parts = token.split('.')
        require(parts.size == 3) { "malformed token" }
        val body = parts[0] + "." + parts[1]
        require(base64(sign(body)) == parts[2]) { "token signature does not match" }
        return try {
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        } catch (e: Exception) {
            throw IllegalArgumentException("malformed token", e)
        }
    }

    private fun base64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    companion object {
        private const val HEADER = """{"alg":"HS256","typ":"JWT"}"""
        private const val TICK_MS = 100L
        private const val SUBSCRIBE_DELAY_MS = 50L
        private const val LEVEL_TTL_NS = 200_000_000L
        private const val SPEAKING_LEVEL = 0.01f
        private val servers = ConcurrentHashMap<String, LiveKitServer>()

        /** Starts the server for [url], or gives the one already there. */
        @JvmStatic
        @JvmOverloads
        fun start(url: String, apiSecret: String = "secret"): LiveKitServer = servers.getOrPut(url) { LiveKitServer(url, apiSecret) }

        internal fun at(url: String): LiveKitServer = servers[url] ?: throw ConnectException("no server at $url")
    }
}
