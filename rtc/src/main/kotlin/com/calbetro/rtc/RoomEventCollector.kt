/*
 * Turns LiveKit room events into calls on the engine's event handler, and keeps the engine's users
 * map, first-frame set and local-video state in step as participants come, go and change tracks.
 * Every callback goes through the nullable eventHandler, so with no handler set, events still
 * update engine state but notify no one. Remote participants are resolved through userFor, while
 * events about the local participant go to handleRoleChange or notifyLocalVideoChanged instead.
 * lastSpeakersAt keeps the speaker-level throttle timestamp across emits.
 */
package com.calbetro.rtc

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/** Dispatches room events to the engine's event handler. */
class RoomEventCollector(
    private val engine: AppEngine,
) : FlowCollector<RoomEvent> {
    private var lastSpeakersAt = 0L

    override suspend fun emit(value: RoomEvent) {
        when (val event = value) {
            is RoomEvent.ParticipantConnected -> {
                engine.eventHandler?.onUserJoined(engine.userFor(event.participant))
                engine.eventHandler?.onAudienceChanged(engine.getAudience())
            }
            is RoomEvent.ParticipantDisconnected -> {
                // A user that was never tracked produces no onUserLeft, but the audience update
                // below still fires.
                val left = engine.users.remove(event.participant.identity?.value)
                if (left != null) {
                    engine.eventHandler?.onUserLeft(left)
                }
                engine.eventHandler?.onAudienceChanged(engine.getAudience())
            }
            is RoomEvent.ParticipantMetadataChanged -> {
                // The role is re-checked only for the local participant, while the audience is
                // recomputed when any participant's metadata changes.
                if (event.participant == engine.room.localParticipant) engine.handleRoleChange()
                engine.eventHandler?.onAudienceChanged(engine.getAudience())
            }
            is RoomEvent.ParticipantPermissionsChanged -> if (event.participant == engine.room.localParticipant) engine.handleRoleChange()

            is RoomEvent.TrackSubscribed -> {
                // A participant that is not remote ends the whole emit here; nothing follows the
                // when, so no other handling is skipped.
                val remote = event.participant as? RemoteParticipant ?: return
                // playbackVolume is a percentage: 50 gives setVolume(0.5), at 100 the track keeps
                // its own volume, and a local mute sets 0.0 whatever the volume is.
                val user = engine.userFor(remote)
                // Apply the local mute or playback volume to freshly subscribed audio.
                if (user.isMutedLocally) (event.track as? RemoteAudioTrack)?.setVolume(0.0)
                else if (engine.playbackVolume != 100) (event.track as? RemoteAudioTrack)?.setVolume(engine.playbackVolume / 100.0)
                engine.eventHandler?.onTrackSubscribed(user)
                // Waiters are notified from a snapshot of trackWaiters, so a waiter may change
                // that collection while it is being called.
                if (event.track is VideoTrack) {
                    // Notify views waiting for this user's video track.
                    for (waiter in engine.trackWaiters.toList()) waiter.trackArrived(engine, user)
                    // One-shot first-frame detection per uid.
                    if (engine.firstFrameSeen.add(user.uid)) {
                        // add returns true only for an unseen uid, so only one FirstFrameSink
                        // starts per uid; nothing here clears firstFrameSeen, not even on
                        // reconnect or disconnect.
                        engine.FirstFrameSink(user.uid, event.track as VideoTrack).start()
                    }
                }
            }
            is RoomEvent.TrackPublished -> {
                // A local publication refreshes local video and skips the remote media notice.
                if (event.participant == engine.room.localParticipant) {
                    engine.notifyLocalVideoChanged()
                    return
                }
                val remote = event.participant as? RemoteParticipant ?: return
                engine.eventHandler?.onUserMediaChanged(engine.userFor(remote), remote.isCameraEnabled, remote.isMicrophoneEnabled)
            }
            is RoomEvent.TrackUnpublished -> {
                val remote = event.participant as? RemoteParticipant ?: return
                engine.eventHandler?.onUserMediaChanged(engine.userFor(remote), remote.isCameraEnabled, remote.isMicrophoneEnabled)
            }
            is RoomEvent.TrackMuted -> {
                if (event.participant == engine.room.localParticipant) {
                    engine.notifyLocalVideoChanged()
                    return
                }
                val remote = event.participant as? RemoteParticipant ?: return
                engine.eventHandler?.onUserMediaChanged(engine.userFor(remote), remote.isCameraEnabled, remote.isMicrophoneEnabled)
            }
            is RoomEvent.TrackUnmuted -> {
                if (event.participant == engine.room.localParticipant) {
                    engine.notifyLocalVideoChanged()
                    return
                }
                val remote = event.participant as? RemoteParticipant ?: return
                engine.eventHandler?.onUserMediaChanged(engine.userFor(remote), remote.isCameraEnabled, remote.isMicrophoneEnabled)
            }

            is RoomEvent.LocalTrackSubscribed -> if (event.publication.track is VideoTrack) engine.notifyLocalVideoChanged()

            is RoomEvent.Reconnecting -> engine.eventHandler?.onReconnecting()
            is RoomEvent.Reconnected -> {
                // Clearing before seedExistingParticipants rebuilds users instead of merging into
                // it, and fires no onUserLeft for the dropped entries.
                engine.users.clear()
                engine.seedExistingParticipants()
                engine.eventHandler?.onReconnected()
            }
            is RoomEvent.Disconnected -> {
                engine.isJoined = false
                engine.mixer.stop()
                engine.statsJob?.cancel()
                // onUserLeft is sent for every tracked user before the map is cleared, and
                // onDisconnected then gets the reason's name, or null.
                for (user in engine.users.values) engine.eventHandler?.onUserLeft(user)
                engine.users.clear()
                engine.eventHandler?.onDisconnected(event.reason?.name)
            }

            is RoomEvent.DataReceived -> {
                // from is null when the sender is not a RemoteParticipant.
                val from = (event.participant as? RemoteParticipant)?.let { engine.userFor(it) }
                // Payloads that are undecodable or not JSON yield null, and frames with no type
                // give an empty string, so both fall through to onDataReceived with the raw bytes.
                val frame = try { JSONObject(String(event.data, Charsets.UTF_8)) } catch (_: Exception) { null }
                when (frame?.optString("type")) {
                    MESSAGE_TYPE -> engine.eventHandler?.onMessage(parseMessage(frame, from))
                    // Gift frames that fail to parse are dropped.
                    GIFT_TYPE -> AppGiftEvent.tryParse(event.data)?.let { engine.eventHandler?.onGiftReceived(it) }
                    else -> engine.eventHandler?.onDataReceived(event.data, from)
                }
            }
            is RoomEvent.ActiveSpeakersChanged -> {
                engine.eventHandler?.onActiveSpeakersChanged(event.speakers.mapNotNull { it.identity?.value })
                // Throttle per-speaker levels to 300ms.
                val now = System.currentTimeMillis()
                // Only onSpeakerLevels is throttled: if the last send was at 1000 ms, an event at
                // 1250 is skipped and one at 1300 is sent, with levels clamped to 0..1.
                if (now - lastSpeakersAt >= 300L) {
                    lastSpeakersAt = now
                    engine.eventHandler?.onSpeakerLevels(
                        event.speakers.mapNotNull { s ->
                            s.identity?.let { AppSpeaker(it.value, s.audioLevel.coerceIn(0f, 1f)) }
                        },
                    )
                }
            }
            is RoomEvent.ConnectionQualityChanged -> {
                val uid = event.participant.identity?.value
                // Participants with no identity, and the local participant, never produce
                // network-quality callbacks.
                if (uid != null && event.participant != engine.room.localParticipant) {
                    engine.eventHandler?.onNetworkQuality(uid, engine.qualityOf(event.quality))
                }
            }
            else -> {}
        }
    }
}
