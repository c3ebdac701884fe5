package com.calbetro.rtc

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioBufferCallbackDispatcher
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.BackupVideoCodec
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoQuality
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Realtime audio & video calling built on LiveKit.
 *
 * Minimal usage:
 * ```
 * val engine = AppEngine.create(context, "app_xxxxxxxxxxxx", handler)
 * engine.joinChannelAsync(token, wsUrl)
 * ```
 *
 * Room options (codec / simulcast / audio processing) are applied when the engine is
 * created; tracks are enabled once the room is connected.
 */
class AppEngine private constructor(
    context: Context,
    /** The app id this engine was created with. */
    val appId: String,
    internal val eventHandler: AppEventHandler?,
    private val options: AppEngineOptions,
) {
    // ── internal wiring ─────────────────────────────────────────────────
    internal val mixer = MusicMixer(MixerListener(this))
    private val micGain = MicProcessor(options.audio.micGain, options.audio.noiseSuppressionLevel.thresholdDbfs, options.audio.agcTargetLevelDbfs)
    internal val room: Room

    // SupervisorJob so one failed child never cancels the others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var eventsJob: Job? = null
    internal var statsJob: Job? = null
    internal val users = LinkedHashMap<String, AppRemoteUser>()
    private val pendingData = ArrayDeque<Pair<ByteArray, Boolean>>()
    private var lastRole: AppRole? = null
    internal var playbackVolume = 100
    private var videoConfig: AppVideoConfig = options.video
    private var noiseSuppression: Boolean = true

    /** True once a channel is joined. */
    @Volatile var isJoined: Boolean = false
        internal set

    /** Whether the user wants the microphone on (kept separately while a song plays). */
    private var micWanted: Boolean = true

    // Views waiting for a local track, and views showing the local camera.
    internal val trackWaiters = LinkedHashSet<AppVideoView>()
    internal val localViews = LinkedHashSet<AppVideoView>()
    private var lastLocalTrack: VideoTrack? = null

    // Set while joining, so we can report per-stage timing (connect, first frame).
    private var joinStartedAt: Long = 0L
    // Remote tracks we've already reported a first frame for (avoid duplicate callbacks).
    internal val firstFrameSeen = HashSet<String>()

    init {
        val ctx = context.applicationContext

        val audioType: AudioType = if (this.options.audioScenario == AppAudioScenario.MEDIA) {
            // Music scenario: media usage with music content on the music stream.
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            // MODE_IN_COMMUNICATION is kept even for music, so the voice-call processing path
            // stays active while output goes to STREAM_MUSIC.
            AudioType.CustomAudioType(
                AudioManager.MODE_IN_COMMUNICATION,
                attrs,
                AudioManager.STREAM_MUSIC,
            )
        } else {
            // Communication (default).
            AudioType.CallAudioType()
        }

        room = LiveKit.create(
            ctx, roomOptions(this.options),
            overrides = LiveKitOverrides(
                audioOptions = AudioOptions(
                    audioOutputType = audioType,
                    javaAudioDeviceModuleCustomizer = { b -> configureAudio(b) },
                    // Mic gain is applied after capture.
                    audioProcessorOptions = AudioProcessorOptions(
                        capturePostProcessor = micGain,
                    ),
                ),
            ),
        )
        // The mixer's playout usage follows the same scenario as the room's audio type, so music
        // and call audio land on matching streams.
        mixer.playoutUsage = if (this.options.audioScenario == AppAudioScenario.MEDIA) AudioAttributes.USAGE_MEDIA else AudioAttributes.USAGE_VOICE_COMMUNICATION
    }

    // ── audio routing + music mixing ──

    /** Selects the hardware audio effects (AEC/NS) per [AppEngineOptions.audio], and taps the audio buffers. */
    private fun configureAudio(b: JavaAudioDeviceModule.Builder) {
        // Hardware effects are turned off whenever software echo cancellation is requested, even
        // if hardware is preferred. Each effect also needs its own option to be on.
        val hw = options.audio.preferHardwareEffects && !options.softwareEchoCancellation

        b.setUseHardwareAcousticEchoCanceler(hw && options.audio.echoCancellation)
        b.setUseHardwareNoiseSuppressor(hw && options.audio.noiseSuppression)

        // Route audio buffers through the music mixer.
        val dispatcher = AudioBufferCallbackDispatcher()
        // The mixer receives every captured buffer through the dispatcher. This is how music is
        // mixed into the published mic and how the mic is muted while a song plays.
        dispatcher.setBufferCallback(mixer)
        b.setAudioBufferCallback(dispatcher)
    }

    private fun roomOptions(o: AppEngineOptions) = run {
        // Snap to the nearest supported 16:9 preset. maxBitrate/fps still override via 'encoding'.
        val supported = intArrayOf(360, 540, 720, 1080)
        // Picks the preset closest to the requested height. 600 snaps to 540, since |600-540|=60
        // is less than |600-720|=120. On a tie the earlier, smaller entry wins: 630 gives 540.
        val h = supported.minByOrNull { kotlin.math.abs(it - o.video.height) } ?: 1080
        if (h != o.video.height) Log.w(
            TAG,
            "AppVideoConfig.height=${o.video.height} is not a preset; using ${h}p",
        )
        val preset = when (h) {
            360 -> VideoPreset169.H360
            540 -> VideoPreset169.H540
            720 -> VideoPreset169.H720
            else -> VideoPreset169.H1080
        }
        // Values from 1 to 9,999 are almost surely kbps passed as bps. They are still used as
        // given, and only a warning is logged.
        if (o.video.maxBitrate in 1..9_999) Log.w(
            TAG,
            "AppVideoConfig.maxBitrate=${o.video.maxBitrate} is in bits per second — " +
                "did you mean ${o.video.maxBitrate}_000 (kbps)?",
        )
        // Respect maxBitrate / fps when set; keep the preset's exact values otherwise.
        val encoding = if (o.video.maxBitrate > 0 || o.video.fps != 30) {
            VideoEncoding(
                maxBitrate = if (o.video.maxBitrate > 0) o.video.maxBitrate else preset.encoding.maxBitrate,
                maxFps = o.video.fps,
            )
        } else {
            preset.encoding
        }
        val codec = resolveCodec(o.video.codec)
        RoomOptions(
            adaptiveStream = true,
            dynacast = false,
            videoTrackCaptureDefaults = LocalVideoTrackOptions(
                captureParams = preset.capture,
            ),
            videoTrackPublishDefaults = VideoTrackPublishDefaults(
                videoEncoding = encoding,
                videoCodec = codec,
                // Only add a VP8 backup codec when the primary is H.264.
                backupCodec = if (codec == "h264") BackupVideoCodec("vp8", encoding, o.video.simulcast) else null,
                simulcast = o.video.simulcast,
            ),
            audioTrackCaptureDefaults = LocalAudioTrackOptions(
                noiseSuppression = o.audio.noiseSuppression,
                echoCancellation = o.audio.echoCancellation,
                autoGainControl = o.audio.autoGainControl,
            ),
            audioTrackPublishDefaults = AudioTrackPublishDefaults(
                audioBitrate = 96000,
                dtx = false,
                red = true,
            ),
        )
    }

    companion object {
        private const val TAG = "CalbeTroRTC"

        /** Create an engine for an app id, with an optional event handler and options. */
        @JvmStatic
        @JvmOverloads
        fun create(
            context: Context,
            appId: String,
            eventHandler: AppEventHandler? = null,
            options: AppEngineOptions = AppEngineOptions(),
        ): AppEngine {
            if (appId.isBlank()) throw IllegalArgumentException("AppEngine.create: appId is required")
            return AppEngine(context, appId, eventHandler, options)
        }

        /**
         * True when the device has a **hardware** encoder for [mime] — software codecs
         * (google/c2.android) are excluded.
         */
        internal fun hasHardwareEncoder(mime: String): Boolean = runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
                val isHardware = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    info.isHardwareAccelerated
                } else {
                    // Pre-Q heuristic: not a known software implementation.
                    !info.name.startsWith("OMX.google.", true) &&
                        !info.name.startsWith("c2.android.", true)
                }
                info.isEncoder && isHardware &&
                    info.supportedTypes.any { it.equals(mime, ignoreCase = true) }
            }
        }.getOrDefault(false)

        /**
         * Resolve the codec to publish. AUTO picks VP8 when the device has a hardware VP8
         * encoder and H.264 otherwise.
         */
        internal fun resolveCodec(c: AppVideoCodec): String = when (c) {
            AppVideoCodec.VP8 -> "vp8"
            AppVideoCodec.H264 -> "h264"
            AppVideoCodec.AUTO ->
                if (hasHardwareEncoder(MediaFormat.MIMETYPE_VIDEO_VP8)) "vp8" else "h264"
        }
    }

    // ── lifecycle ───────────────────────────────────────────────────────

    /**
     * Connect to a channel. Returns once the transport has joined.
     *
     * @param token     RTC token minted by your backend.
     * @param wsUrl     The signalling URL.
     * @param options   What to auto-enable on join (mic/cam/role). An AUDIENCE role
     *                  publishes nothing.
     */
    suspend fun joinChannel(token: String, wsUrl: String, options: AppJoinOptions = AppJoinOptions()) {
        // isJoined is set only after connect returns, so two joins started together can both pass
        // this check.
        if (isJoined) throw IllegalStateException("Already in a channel — call leaveChannel() first")
        joinStartedAt = System.currentTimeMillis()
        firstFrameSeen.clear()
        // Events are subscribed before connect so that events raised during connect are not
        // missed.
        subscribeEvents()

        val connectOpts = ConnectOptions(autoSubscribe = true)
        room.connect(url = wsUrl, token = token, options = connectOpts)
        // isJoined must be true before flushPending runs. Otherwise sendData would keep queueing
        // instead of publishing.
        isJoined = true

        // Transport is up — report it (ms since joinChannel() began).
        eventHandler?.onConnectionStage(AppConnectionStage.CONNECTED, null, elapsedSinceJoin())

        // Remote participants already in the room when we connect don't fire
        // ParticipantConnected, so register them here.
        seedExistingParticipants()

        // The role is recorded at join so that a later metadata event only triggers
        // handleRoleChange when the role really differs.
        lastRole = getCurrentRole()
        eventHandler?.onJoined(getLocalUid())
        // Send data queued while not joined.
        flushPending()

        // Stats start before publishing. The AUDIENCE early return below must not skip them.
        startStats()

        // Only a broadcaster publishes.
        micWanted = options.microphone && options.role != AppRole.AUDIENCE
        if (options.role == AppRole.AUDIENCE) return
        if (options.microphone) room.localParticipant.setMicrophoneEnabled(true)
        if (options.camera) room.localParticipant.setCameraEnabled(true)
    }

    /**
     * Fire-and-forget convenience: connects on the engine scope and reports the
     * outcome via [AppEventHandler.onJoined] / [AppEventHandler.onError].
     */
    fun joinChannelAsync(token: String, wsUrl: String, options: AppJoinOptions = AppJoinOptions()) {
        scope.launch {
            try { joinChannel(token, wsUrl, options) } catch (t: Throwable) { eventHandler?.onError(t) }
        }
    }

    /** Leave the current channel. The engine stays usable. */
    fun leaveChannel() {
        // The music is stopped before disconnect so the mixer doesn't keep feeding a closed track.
        mixer.stop()
        statsJob?.cancel(); statsJob = null
        room.disconnect()
        isJoined = false
        users.clear()
        pendingData.clear()
        // re-armed on the next joinChannel
        eventsJob?.cancel()
    }

    /**
     * Register every remote participant already present in the room and report those
     * with a subscribed track, since LiveKit only emits ParticipantConnected for late joiners.
     */
    internal fun seedExistingParticipants() {
        for (p in room.remoteParticipants.values) {
            val u = userFor(p)
            eventHandler?.onUserJoined(u)
            if (p.trackPublications.values.any { it.track != null }) {
                eventHandler?.onTrackSubscribed(u)
            }
        }
    }

    // ── local media ─────────────────────────────────────────────────────

    /** Start/stop the local camera. */
    fun enableCamera(on: Boolean) {
        launchSafely {
            room.localParticipant.setCameraEnabled(on)
            notifyLocalVideoChanged()
        }
    }
    /** Start/stop the local microphone. */
    fun enableMicrophone(on: Boolean) {
        launchSafely {
            micWanted = on
            if (on) { mixer.micMuted = false; room.localParticipant.setMicrophoneEnabled(true) }
            else if (mixer.currentState != AppMusicState.STOPPED) {
                // A song is playing: keep the mic TRACK published so playback stays audible,
                // but mute the outgoing signal.
                mixer.micMuted = true
                if (!room.localParticipant.isMicrophoneEnabled) room.localParticipant.setMicrophoneEnabled(true)
            } else {
                mixer.micMuted = false
                room.localParticipant.setMicrophoneEnabled(false)
            }
        }
    }
    /** Whether the user wants the microphone on. */
    val isMicrophoneEnabled: Boolean get() = micWanted
    internal fun afterMusicEnded() {
        // Once music ends, a mic the user had turned off is unpublished for real and the mixer
        // mute is cleared.
        if (!micWanted) launchSafely { mixer.micMuted = false; room.localParticipant.setMicrophoneEnabled(false) }
    }
    /** Switch between the front and back camera. */
    fun switchCamera() {
        launchSafely {
            (localVideoTrack as? LocalVideoTrack)?.switchCamera()
            notifyLocalVideoChanged()
        }
    }
    /**
     * Route audio to the loudspeaker (true) or the earpiece (false). Does nothing when
     * no such device is available.
     */
    fun setSpeakerphone(on: Boolean) {
        val handler = room.audioHandler as? AudioSwitchHandler ?: return
        val pick = handler.availableAudioDevices.firstOrNull { d ->
            if (on) d is AudioDevice.Speakerphone
            else d is AudioDevice.Earpiece
        } ?: return
        handler.selectDevice(pick)
    }

    /** The role the signalling server assigned, read from participant metadata. */
    fun getCurrentRole(): AppRole {
        // Missing or malformed metadata yields null, and both map to AUDIENCE.
        val meta = runCatching { JSONObject(room.localParticipant.metadata ?: "{}") }.getOrNull()
        return when (meta?.optString("role")) {
            "host" -> AppRole.HOST
            "cohost" -> AppRole.COHOST
            else -> AppRole.AUDIENCE
        }
    }

    /** The first published local video track, if any. */
    internal val localVideoTrack: VideoTrack?
        get() = room.localParticipant.videoTrackPublications.firstNotNullOfOrNull { it.second as? VideoTrack }

    // ── camera / music / volume ──────────────────────────────────────────

    /**
     * Change the video config (resolution / FPS / max bitrate / codec / simulcast).
     * Bitrate, simulcast, FPS or codec changes re-publish the camera; other changes restart
     * the capture in place.
     */
    fun setVideoConfig(config: AppVideoConfig) {
        launchSafely {
            val prev = videoConfig
            videoConfig = config
            // Rebuild the capture preset + encoding/codec defaults for the new config.
            val ro = roomOptions(options.copy(video = config))
            val lp = room.localParticipant
            // Each default is replaced only when the rebuilt options supply one, so existing
            // defaults survive.
            lp.videoTrackCaptureDefaults = ro.videoTrackCaptureDefaults ?: lp.videoTrackCaptureDefaults
            lp.videoTrackPublishDefaults = ro.videoTrackPublishDefaults ?: lp.videoTrackPublishDefaults

            val track = localVideoTrack as? LocalVideoTrack
                ?: return@launchSafely  // camera off — new config applies on next enableCamera

            // Bitrate / simulcast / fps / codec changes need a republish; other changes restart the capture in place.
            val needsRepublish = config.maxBitrate != prev.maxBitrate || config.simulcast != prev.simulcast || config.fps != prev.fps || config.codec != prev.codec
            if (needsRepublish) {
                // Disabling then enabling the camera republishes it with the new publish defaults.
                lp.setCameraEnabled(false)
                lp.setCameraEnabled(true)
            } else {
                // roomOptions always sets videoTrackCaptureDefaults, so the assertion holds.
                val cap = ro.videoTrackCaptureDefaults!!
                track.restartTrack(track.options.copy(captureParams = cap.captureParams))
            }
            notifyLocalVideoChanged()
        }
    }

    /** The active [AppVideoConfig]. */
    fun getCurrentVideoConfig(): AppVideoConfig = videoConfig

    /** Enable/disable noise suppression. A live microphone is restarted so the change
     *  takes effect immediately. Default: on. */
    fun setNoiseSuppression(on: Boolean) {
        launchSafely {
            // This runs inside the coroutine, so calls in quick succession are compared against
            // the state at run time, not at call time.
            if (noiseSuppression == on) return@launchSafely
            noiseSuppression = on
            val lp = room.localParticipant
            lp.audioTrackCaptureDefaults = lp.audioTrackCaptureDefaults.copy(noiseSuppression = on)
            // Capture options apply only when the track is created, so a live mic is cycled to
            // pick up the new setting.
            if (lp.isMicrophoneEnabled) { lp.setMicrophoneEnabled(false); lp.setMicrophoneEnabled(true) }
        }
    }

    /** Whether noise suppression is currently enabled. */
    val isNoiseSuppressionEnabled: Boolean get() = noiseSuppression

    /**
     * Grab one frame from the local camera and hand it to [callback] on the main thread
     * (null when there is no local video). The grab is asynchronous, so the callback may
     * fire after this call returns.
     */
    @JvmOverloads
    fun captureLocalFrame(maxEdge: Int = 480, callback: (Bitmap?) -> Unit) {
        val track = localVideoTrack
        // The callback runs synchronously here, but asynchronously on the main thread when a frame
        // is grabbed.
        if (track == null) { callback(null); return }
        FrameGrab(track, maxEdge) { bmp -> onMain { callback(bmp) } }.start()
    }

    /** Recording volume (0–400, 100 = unity). */
    fun setRecordingVolume(volume: Int) { mixer.recordingVolume = volume.coerceIn(0, 400) }
    /** Gain for all remote playback (0–400, 100 = unity). */
    fun setPlaybackVolume(volume: Int) {
        playbackVolume = volume.coerceIn(0, 400)
        // Locally muted users stay at 0. Their volume is restored by muteRemoteUser.
        users.values.forEach { if (!it.isMutedLocally) applyVolume(it, playbackVolume) }
    }
    /** Mute/unmute one remote user locally. */
    fun muteRemoteUser(uid: String, muted: Boolean) {
        val u = users[uid] ?: return
        u.isMutedLocally = muted
        applyVolume(u, if (muted) 0 else playbackVolume)
    }
    /** Per-remote volume (0–400, 100 = unity). */
    fun setRemoteVolume(uid: String, volume: Int) {
        val u = users[uid] ?: return
        // A muted user's per-user volume is dropped, not stored. Unmuting restores playbackVolume,
        // not this value.
        if (!u.isMutedLocally) applyVolume(u, volume.coerceIn(0, 400))
    }
    private fun applyVolume(u: AppRemoteUser, volume: Int) {
        for ((pub, track) in u.raw.audioTrackPublications) {
            (track as? RemoteAudioTrack)?.setVolume(volume / 100.0)
            // A publication with no subscribed track can't take a volume. Volume 0 unsubscribes it
            // and any other volume re-enables it.
            if (track == null && volume == 0) (pub as? RemoteTrackPublication)?.setEnabled(false)
            else if (track == null) (pub as? RemoteTrackPublication)?.setEnabled(true)
        }
    }

    /**
     * Subscribe to a remote user's video at a quality/layer. With Simulcast enabled the
     * publisher encodes several layers and the server forwards one per subscriber's request.
     */
    fun setRemoteVideoQuality(uid: String, quality: AppRemoteQuality) {
        val u = users[uid] ?: return
        val q = when (quality) {
            AppRemoteQuality.LOW -> VideoQuality.LOW
            AppRemoteQuality.MEDIUM -> VideoQuality.MEDIUM
            AppRemoteQuality.HIGH -> VideoQuality.HIGH
        }
        u.raw.videoTrackPublications.forEach { (p, _) ->
            (p as? RemoteTrackPublication)?.setVideoQuality(q)
        }
    }
    /**
     * Turn a remote user's video subscription on/off. Audio keeps flowing.
     */
    fun setRemoteVideoEnabled(uid: String, enabled: Boolean) {
        val u = users[uid] ?: return
        u.raw.videoTrackPublications.forEach { (p, _) ->
            (p as? RemoteTrackPublication)?.setEnabled(enabled)
        }
    }

    /** Mix a local file into the published mic. */
    @JvmOverloads
    fun playMusic(path: String, loops: Int = 1, startMs: Int = 0) {
        // When mic is OFF, keep the mic TRACK published but silence the mic signal
        // so only the music is heard.
        if (!micWanted) launchSafely {
            mixer.micMuted = true
            if (!room.localParticipant.isMicrophoneEnabled) room.localParticipant.setMicrophoneEnabled(true)
        }
        // Playback starts right away, while the mic setup above runs later on the main scope.
        mixer.play(path, loops, startMs)
    }
    fun pauseMusic() = mixer.pause()
    fun resumeMusic() = mixer.resume()
    fun stopMusic() { mixer.stop(); afterMusicEnded() }
    fun seekMusic(ms: Int) = mixer.seek(ms)
    fun getMusicPosition(): Int = mixer.getPosition()
    fun getMusicDuration(): Int = mixer.getDuration()
    fun getMusicState(): AppMusicState = mixer.currentState
    /** @param playout my ears; @param publish what the room hears. (0–400, 100 = unity) */
    fun setMusicVolume(playout: Int, publish: Int) {
        mixer.playoutVolume = playout.coerceIn(0, 400)
        mixer.publishVolume = publish.coerceIn(0, 400)
    }

    // ── data channel ────────────────────────────────────────────────────

    /**
     * Send a message. Needs `text`, `data`, or both. Returns the sent [AppMessage] so you
     * can render it optimistically. Reliable by default. If not joined yet the call is
     * **queued** and sent on connect.
     */
    @JvmOverloads
    fun sendMessage(text: String? = null, data: Map<String, Any?>? = null, reliable: Boolean = true): AppMessage {
        require(text != null || data != null) { "sendMessage needs text or data" }
        val msg = AppMessage(
            id = newMessageId(),
            text = text,
            data = data,
        )
        val json = JSONObject().apply {
            put("type", MESSAGE_TYPE)
            put("id", msg.id)
            text?.let { put("text", it) }
            data?.let { put("data", JSONObject(it)) }
            put("sentAt", isoInstant(msg.sentAt))
        }.toString().toByteArray(Charsets.UTF_8)
        sendData(json, reliable)
        return msg
    }

    /** Send raw bytes over the data channel. Queued (up to 50) while not joined, flushed on connect. */
    @JvmOverloads
    fun sendData(data: ByteArray, reliable: Boolean = true) {
        synchronized(pendingData) {
            // Checked under the lock that flushPending takes, so a send during the join is queued
            // before the flush or published after it.
            if (!isJoined) {
                // At most 50 messages are kept. The oldest is dropped, so a 51st send discards the
                // first.
                if (pendingData.size >= 50) pendingData.removeFirst()
                pendingData.addLast(data to reliable)
                return
            }
        }
        launchSafely { publish(data, reliable) }
    }

    private suspend fun publish(data: ByteArray, reliable: Boolean) {
        room.localParticipant.publishData(
            data,
            reliability = if (reliable) DataPublishReliability.RELIABLE else DataPublishReliability.LOSSY,
        )
    }
    private fun flushPending() {
        val drained: List<Pair<ByteArray, Boolean>>
        // The copy is taken under the lock and the queue cleared, so sends arriving meanwhile are
        // neither lost nor sent twice.
        synchronized(pendingData) { drained = pendingData.toList(); pendingData.clear() }
        // Each item is its own coroutine, so a failure reports once and doesn't stop the rest.
        for ((bytes, reliable) in drained) launchSafely { publish(bytes, reliable) }
    }

    // ── threading ───────────────────────────────────────────────────────

    /** Launches [block] on the engine scope, reporting failures to the event handler. */
    private fun launchSafely(block: suspend () -> Unit) {
        // Each call is independent. Failures go to onError and never cancel the scope, thanks to
        // the SupervisorJob.
        scope.launch {
            try { block() } catch (t: Throwable) { eventHandler?.onError(t) }
        }
    }
    internal fun onMain(block: () -> Unit) { scope.launch { block() } }

    // ── state ───────────────────────────────────────────────────────────

    /** Your own uid. */
    fun getLocalUid(): String = room.localParticipant.identity?.value ?: ""
    /** The channel you're currently in (empty when unknown). */
    fun getChannelName(): String = room.name ?: ""
    fun getRemoteUsers(): List<AppRemoteUser> = users.values.toList()
    /** Users who are not publishing media. */
    fun getAudience(): List<AppRemoteUser> = users.values.filter { !it.isPublisher }
    fun getAudienceCount(): Int = users.values.count { !it.isPublisher }
    /** Only users who are publishing media. */
    fun getHosts(): List<AppRemoteUser> = users.values.filter { it.isPublisher }
    /** Whether a local video track is published. */
    val hasLocalVideo: Boolean get() = localVideoTrack != null
    fun getUser(uid: String): AppRemoteUser? = users[uid]

    // ── cross-file access (internal) ──────────────────────────────────

    internal val raw: Room get() = room

    internal fun initRenderer(view: TextureViewRenderer) {
        room.initVideoRenderer(view)
    }

    internal fun userFor(p: RemoteParticipant): AppRemoteUser {
        val uid = p.identity?.value ?: ""
        // The uid falls back to an empty string, so participants without an identity share one
        // entry.
        return users.getOrPut(uid) { AppRemoteUser(p) }
    }

    /** ms since joinChannel() began (0 if not joining). For per-stage timing. */
    private fun elapsedSinceJoin(): Long =
        if (joinStartedAt == 0L) 0L else System.currentTimeMillis() - joinStartedAt

    /**
     * Tell registered [AppVideoView]s to re-render the local camera, and fire
     * `onLocalVideoChanged` when the local track changed.
     */
    internal fun notifyLocalVideoChanged() {
        val now = localVideoTrack
        // Reference equality is used, so only a different track object counts as a change.
        val changed = now !== lastLocalTrack
        lastLocalTrack = now
        // Snapshots with toList let views register or unregister during the callbacks.
        localViews.toList().forEach { it.refreshLocal(this) }
        // Resolve views waiting for a local track.
        trackWaiters.toList().forEach { it.localTrackArrived(this) }
        if (changed) onMain { eventHandler?.onLocalVideoChanged() }
    }

    // ── mic gain & publish codec ─────────────────────────────────────

    /** Mic gain (0–400, 100 = unity). */
    fun setMicGain(percent: Int) { micGain.gainPercent = percent.coerceIn(0, 400) }
    /** The current mic gain (0–400, 100 = unity). */
    fun getMicGainPercent(): Int = micGain.gainPercent
    /** The resolved publish codec (`vp8` / `h264`). */
    fun getPublishedCodec(): String = resolveCodec(videoConfig.codec)

    // ── network stats ─────────────────────────────────
    private fun startStats() {
        statsJob?.cancel()
        statsJob = scope.launch {
            // previous sample for byte/packet deltas
            var pOutLost = 0L; var pOutSent = 0L; var pInLost = 0L; var pInRecv = 0L
            var pBytesOut = 0L; var pBytesIn = 0L; var pAt = System.currentTimeMillis()
            // The loop ends on the first check after leaveChannel sets isJoined to false, even if
            // the cancel has not landed yet.
            while (isActive && isJoined) {
                delay(2000)
                try {
                    // Stats from both transports: publisher (our uploads) + subscriber (peers' streams).
                    val pub = rtcStats(true)
                    val sub = rtcStats(false)
                    var rtt = -1
                    var outLost = 0L; var outSent = 0L; var inLost = 0L; var inRecv = 0L
                    var bytesOut = 0L; var bytesIn = 0L

                    // The publisher report covers our uploads and the subscriber report covers
                    // peers' streams. Either may be null and is then skipped, leaving its counters
                    // at zero.
                    for (report in listOf(pub, sub)) {
                        report ?: continue
                        for (s in report.statsMap.values) {
                            val m = s.members
                            when (s.type) {
                                "inbound-rtp" -> {
                                    bytesIn += (m["bytesReceived"] as? Number)?.toLong() ?: 0L
                                    inRecv += (m["packetsReceived"] as? Number)?.toLong() ?: 0L
                                    inLost += (m["packetsLost"] as? Number)?.toLong() ?: 0L
                                }
                                "outbound-rtp" -> {
                                    bytesOut += (m["bytesSent"] as? Number)?.toLong() ?: 0L
                                    outSent += (m["packetsSent"] as? Number)?.toLong() ?: 0L
                                }
                                "remote-inbound-rtp" -> { // how the peer sees OUR stream → our uplink loss
                                    // remote-inbound-rtp is the peer's report on our outgoing
                                    // stream, so its packetsLost counts as our uplink loss, not
                                    // our downlink loss.
                                    outLost += (m["packetsLost"] as? Number)?.toLong() ?: 0L
                                }
                                "candidate-pair" -> if (m["state"] == "succeeded" && m["currentRoundTripTime"] != null) {
                                    // currentRoundTripTime is in seconds, so multiplying by 1000
                                    // gives ms: 0.042 s becomes 42. A later succeeded pair
                                    // overwrites an earlier one, and rtt stays -1 when no pair has
                                    // succeeded.
                                    rtt = ((m["currentRoundTripTime"] as Double) * 1000).toInt()
                                }
                            }
                        }
                    }

                    val now = System.currentTimeMillis()
                    // Elapsed time is floored at 0.5 s so a short or backwards clock step can't
                    // divide by zero or inflate rates. 250,000 bytes over 2.0 s gives 250,000 * 8
                    // / 2.0 = 1,000,000 bps.
                    val dt = ((now - pAt) / 1000.0).coerceAtLeast(0.5)
                    // Counters are cumulative, so each sample uses the delta from the previous
                    // one. Deltas are clamped at zero because a counter can drop when a track is
                    // replaced.
                    val dOutSent = (outSent - pOutSent).coerceAtLeast(0); val dOutLost = (outLost - pOutLost).coerceAtLeast(0)
                    val dInRecv = (inRecv - pInRecv).coerceAtLeast(0); val dInLost = (inLost - pInLost).coerceAtLeast(0)
                    val stats = AppStats(
                        rtt,
                        if (dOutSent + dOutLost > 0) dOutLost.toFloat() / (dOutSent + dOutLost) else 0f,
                        if (dInRecv + dInLost > 0) dInLost.toFloat() / (dInRecv + dInLost) else 0f,
                        (((bytesOut - pBytesOut).coerceAtLeast(0) * 8) / dt).toInt(),
                        (((bytesIn - pBytesIn).coerceAtLeast(0) * 8) / dt).toInt(),
                        qualityOf(room.localParticipant.connectionQuality),
                    )
                    // The previous-sample values are only advanced after a successful sample. A
                    // sample that throws keeps the old baseline, so the next delta spans both
                    // intervals.
                    pOutSent = outSent; pOutLost = outLost; pInRecv = inRecv; pInLost = inLost
                    pBytesOut = bytesOut; pBytesIn = bytesIn; pAt = now
                    eventHandler?.onStats(stats)
                    // If the local track changed without an event, refresh views and notify.
                    if (localVideoTrack !== lastLocalTrack) notifyLocalVideoChanged()

                    val rsList = users.values.toList().mapNotNull { remoteStatsFor(it) }
                    if (rsList.isNotEmpty()) eventHandler?.onRemoteStats(rsList)
                } catch (e: Throwable) { /* stats are best-effort */ }
            }
        }
    }

    /** Per-track WebRTC stats; null when there is no track or the request fails. */
    private suspend fun trackStats(track: Track?): RTCStatsReport? {
        if (track == null) return null
        // Bridges the callback API into a suspend call. If getRTCStats throws, this resumes with
        // null so the stats loop can go on.
        return suspendCancellableCoroutine<RTCStatsReport?> { cont ->
            try {
                // The empty lambda is the cancellation handler. The callback may arrive after
                // cancellation, and there is nothing to release then.
                track.getRTCStats(RTCStatsCollectorCallback { report -> cont.resume(report) {} })
            } catch (e: Throwable) {
                cont.resume(null) {}
            }
        }
    }

    /**
     * Per-remote-user video/audio health, from the inbound-rtp stats of their video/audio
     * tracks. Returns null when the user has no subscribed track.
     */
    private suspend fun remoteStatsFor(u: AppRemoteUser): AppRemoteStats? {
        // Only the first publication that has a subscribed track is sampled for each kind.
        val video = u.raw.videoTrackPublications.firstNotNullOfOrNull { it.second }
        val audio = u.raw.audioTrackPublications.firstNotNullOfOrNull { it.second }
        if (video == null && audio == null) return null

        var fps = 0; var w = 0; var h = 0; var freezes = 0; var vLost = 0L; var aLost = 0L; var jitter = 0

        // With several inbound-rtp entries the last one that has each field wins. Missing fields
        // keep their earlier value.
        trackStats(video)?.statsMap?.values
            ?.filter { it.type == "inbound-rtp" }?.forEach { s ->
                val m = s.members
                fps = (m["framesPerSecond"] as? Number)?.toInt() ?: fps
                w = (m["frameWidth"] as? Number)?.toInt() ?: w
                h = (m["frameHeight"] as? Number)?.toInt() ?: h
                freezes = (m["freezeCount"] as? Number)?.toInt() ?: freezes
                vLost = (m["packetsLost"] as? Number)?.toLong() ?: vLost
            }

        trackStats(audio)?.statsMap?.values
            ?.filter { it.type == "inbound-rtp" }?.forEach { s ->
                val m = s.members
                aLost = (m["packetsLost"] as? Number)?.toLong() ?: aLost
                val delay = (m["jitterBufferDelay"] as? Number)?.toDouble() ?: 0.0
                val emitted = (m["jitterBufferEmittedCount"] as? Number)?.toDouble() ?: 0.0
                // Average jitter-buffer delay per emitted sample, seconds to ms. A total of 3.0 s
                // over 150 emitted samples gives 20 ms. It stays 0 until a sample has been
                // emitted, which avoids dividing by zero.
                if (emitted > 0) jitter = ((delay / emitted) * 1000).toInt()     // seconds→ms
            }

        return AppRemoteStats(u.uid, fps, w, h, freezes, vLost, aLost, jitter)
    }

    /** Stats of the publisher or subscriber transport; null when the request fails. */
    private suspend fun rtcStats(publisher: Boolean): RTCStatsReport? =
        suspendCancellableCoroutine<RTCStatsReport?> { cont ->
            try {
                if (publisher) {
                    room.getPublisherRTCStats(RTCStatsCollectorCallback { report -> cont.resume(report) {} })
                } else {
                    room.getSubscriberRTCStats(RTCStatsCollectorCallback { report -> cont.resume(report) {} })
                }
            } catch (e: Throwable) {
                cont.resume(null) {}
            }
        }

    /** Maps the transport's connection quality to [AppNetworkQuality]. */
    internal fun qualityOf(q: ConnectionQuality): AppNetworkQuality {
        return when (q) {
            ConnectionQuality.EXCELLENT -> AppNetworkQuality.EXCELLENT
            ConnectionQuality.GOOD -> AppNetworkQuality.GOOD
            ConnectionQuality.POOR -> AppNetworkQuality.POOR
            ConnectionQuality.LOST -> AppNetworkQuality.LOST
            else -> AppNetworkQuality.UNKNOWN
        }
    }

    // ── events ──────────────────────────────────────────────────────────

    private fun subscribeEvents() {
        eventsJob?.cancel()
        eventsJob = scope.launch {
            // Events are handled one at a time in order on the main dispatcher, so the users map
            // is only touched from this thread.
            room.events.collect(RoomEventCollector(this@AppEngine))
        }
    }

    /** Apply a role change to media publishing and notify. */
    internal suspend fun handleRoleChange() {
        val role = getCurrentRole()
        if (role == lastRole) return
        lastRole = role
        // No longer allowed to publish -> stop the music and unpublish mic and camera.
        val canPublish = raw.localParticipant.permissions?.canPublish ?: (role != AppRole.AUDIENCE)
        if (role == AppRole.AUDIENCE || !canPublish) {
            mixer.stop(); mixer.micMuted = false; micWanted = false
            // Failures when unpublishing are swallowed, because the role change must still be
            // reported.
            runCatching { raw.localParticipant.setMicrophoneEnabled(false); raw.localParticipant.setCameraEnabled(false) }
        } else {
            // Allowed to publish again -> turn the microphone back on.
            micWanted = true; mixer.micMuted = false
            runCatching { raw.localParticipant.setMicrophoneEnabled(true) }.onFailure { eventHandler?.onError(it) }
        }
        eventHandler?.onRoleChanged(role)
    }

    /** Tear down the room and release native resources. Call when you're done with the engine. */
    fun destroy() {
        leaveChannel()
        // release is posted after leaveChannel, so it runs after the current main-thread work.
        scope.launch { room.release() }
    }

    /** Reports the first frame of a remote video track once, then detaches itself. */
    internal inner class FirstFrameSink(
        private val uid: String,
        private val track: VideoTrack,
    ) : VideoSink {
        private val done = AtomicBoolean(false)

        fun start() {
            try {
                track.addRenderer(this)
            } catch (e: Throwable) {}
        }

        override fun onFrame(frame: VideoFrame) {
            // Only the first frame is reported. Later frames that race in before detach are
            // ignored.
            if (!done.compareAndSet(false, true)) return
            val ms = elapsedSinceJoin()
            // Detach on a separate thread, not the frame-delivery one.
            Thread {
                try {
                    track.removeRenderer(this@FirstFrameSink)
                } catch (e: Throwable) {}
            }.start()
            onMain {
                eventHandler?.onFirstRemoteVideoFrame(uid, ms)
                eventHandler?.onConnectionStage(AppConnectionStage.FIRST_REMOTE_VIDEO_FRAME, uid, ms)
            }
        }
    }
}

internal const val MESSAGE_TYPE = "calbetro.message"
internal const val GIFT_TYPE = "calbetro.gift"

private val messageCounter = AtomicLong(0)

/**
 * Ids combine the clock with a process-wide counter, both in base 36, so two ids made in the same
 * millisecond still differ.
 */
internal fun newMessageId(): String =
    "m_${System.currentTimeMillis().toString(36)}_${messageCounter.incrementAndGet().toString(36)}"

internal fun isoInstant(date: Date): String {
    // A new formatter per call, since SimpleDateFormat is not thread-safe; output is always UTC
    // with millisecond precision.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(date)
}

/**
 * Missing id gets a fresh one; text is null only when the key is absent; sentAt is local
 * receipt time.
 */
internal fun parseMessage(frame: JSONObject, from: AppRemoteUser?): AppMessage {
    val data = frame.optJSONObject("data")
    return AppMessage(
        id = frame.optString("id").ifEmpty { newMessageId() },
        text = if (frame.has("text")) frame.optString("text") else null,
        data = data?.keys()?.asSequence()?.associateWith { data.opt(it) },
        from = from,
        sentAt = Date(),
    )
}
