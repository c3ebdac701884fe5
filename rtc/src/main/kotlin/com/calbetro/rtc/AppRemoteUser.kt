package com.calbetro.rtc

import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.VideoTrack
import org.json.JSONObject

/**
 * A remote participant. `role` and `attributes` are parsed from the participant's
 * metadata JSON.
 */
class AppRemoteUser(private val p: RemoteParticipant) {
    /**
     * Falls back to an empty string when identity is missing, so uids may collide.
     */
    val uid: String get() = p.identity?.value ?: ""
    val displayName: String? get() = p.name
    val isSpeaking: Boolean get() = p.isSpeaking
    /** Locally muted by this user (client-side only). */
    @Volatile var isMutedLocally: Boolean = false
        internal set

    /**
     * Any role value other than "host" or "cohost", including a missing one, maps to AUDIENCE.
     */
    val role: AppRole
        get() = when (parsed().optString("role")) {
            "host" -> AppRole.HOST
            "cohost" -> AppRole.COHOST
            else -> AppRole.AUDIENCE
        }

    val isPublisher: Boolean get() = role != AppRole.AUDIENCE

    /** Metadata attributes, minus reserved keys. Treat as read-only. */
    val attributes: Map<String, Any?>
        get() = parsed().let { json ->
            json.keys().asSequence()
                .filter { it != "appId" && it != "role" }
                .associateWith { json.opt(it) }
        }

    val metadata: String? get() = p.metadata

    // Cache the parsed JSON keyed by the raw metadata string so role
    // and attributes react to metadata updates without a JSONObject reparse per read.
    private var cachedRaw: String? = null
    private var cachedValue: JSONObject? = null
    private fun parsed(): JSONObject {
        val raw = p.metadata
        // Reuses the cache only when the raw string is unchanged; a null raw still matches a
        // cached null.
        cachedValue?.let { if (cachedRaw == raw) return it }
        // Malformed or empty metadata yields an empty object, so role becomes AUDIENCE and
        // attributes empty.
        val v = try { if (raw.isNullOrEmpty()) JSONObject() else JSONObject(raw) } catch (e: Exception) { JSONObject() }
        cachedRaw = raw; cachedValue = v
        return v
    }

    val hasVideo: Boolean get() = videoTrack != null
    val hasAudio: Boolean get() = p.isMicrophoneEnabled

    /**
     * Returns the first publication whose track is video, or null when none is subscribed.
     */
    internal val videoTrack: VideoTrack?
        get() = p.videoTrackPublications.firstNotNullOfOrNull { (_, track) -> track as? VideoTrack }
    internal val raw: RemoteParticipant get() = p
}
