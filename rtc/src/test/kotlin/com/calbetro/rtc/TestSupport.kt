/*
 * Shared test helpers. Two functions wait by driving the Robolectric main looper and its clock. A
 * Recorder turns each AppEventHandler callback into a string or a typed list entry. A base class
 * starts an in-process LiveKitServer and joins engines to a fresh room. Two more functions feed
 * fake microphone and music-file audio. A test usually calls micTone or musicFile first, then
 * join, then await on the Recorder's fields; after each test, RoomTestBase destroys every engine
 * it created.
 */
package com.calbetro.rtc

import android.media.MediaFormat
import android.os.Looper
import io.livekit.android.stub.LiveKitServer
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import kotlin.math.PI
import kotlin.math.sin

/**
 * The same address starts the server and is passed to each join, so all engines reach that server.
 */
const val URL = "ws://localhost:7880"

/** Runs the main looper, and its clock, for about [ms] of real time. */
fun idle(ms: Long = 10) {
    val end = System.nanoTime() + ms * 1_000_000
    // The do-while runs at least once, so even idle(0) advances the clock by 10 ms.
    do {
        // Each step advances the looper's clock by 10 ms and then sleeps 10 ms of real time. This
        // keeps the shadow clock roughly in step with the wall clock, so work that background
        // threads post to main runs, and delayed posts fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    } while (System.nanoTime() < end)
}

/** Runs the main looper until [cond] holds, failing after [timeoutMs]. */
fun await(what: String, timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    // The condition is checked before any idling, so a condition that already holds returns at
    // once. The deadline is checked only between steps, so a wait can overrun it by one step.
    while (!cond()) {
        if (System.nanoTime() > end) fail("timed out waiting for $what")
        idle(10)
    }
}

/** Records every callback as "name" or "name:detail". */
open class Recorder : AppEventHandler() {
    /**
     * Entries take the form "name:detail", for example "quality:alice:EXCELLENT" or
     * "media:alice:true:false", which tests match with has and count.
     */
    val events = mutableListOf<String>()
    val messages = mutableListOf<AppMessage>()
    val data = mutableListOf<Pair<ByteArray, AppRemoteUser?>>()
    val gifts = mutableListOf<AppGiftEvent>()
    val errors = mutableListOf<Throwable>()
    val stats = mutableListOf<AppStats>()
    /**
     * Each entry is the whole list from one callback, so last() gives the latest report and size
     * counts the reports.
     */
    val remoteStats = mutableListOf<List<AppRemoteStats>>()
    val levels = mutableListOf<List<AppSpeaker>>()
    val audience = mutableListOf<List<AppRemoteUser>>()

    /**
     * has and count match whole strings only, so "speakers:alice" does not match a list that also
     * names bob.
     */
    fun has(event: String) = event in events
    fun count(event: String) = events.count { it == event }

    override fun onJoined(localUid: String) { events += "joined:$localUid" }
    override fun onUserJoined(user: AppRemoteUser) { events += "userJoined:${user.uid}" }
    override fun onUserLeft(user: AppRemoteUser) { events += "userLeft:${user.uid}" }
    override fun onTrackSubscribed(user: AppRemoteUser) { events += "trackSubscribed:${user.uid}" }
    override fun onDisconnected(reason: String?) { events += "disconnected:$reason" }
    override fun onMessage(message: AppMessage) { messages += message }
    override fun onAudienceChanged(audience: List<AppRemoteUser>) { this.audience += audience }
    override fun onDataReceived(data: ByteArray, from: AppRemoteUser?) { this.data += data to from }
    override fun onGiftReceived(gift: AppGiftEvent) { gifts += gift }
    /**
     * The ids are joined with commas in the order given. "speakers:alice" therefore means alice
     * alone was reported.
     */
    override fun onActiveSpeakersChanged(uids: List<String>) { events += "speakers:${uids.joinToString(",")}" }
    override fun onError(error: Throwable) { errors += error }
    override fun onReconnecting() { events += "reconnecting" }
    override fun onReconnected() { events += "reconnected" }
    override fun onRoleChanged(role: AppRole) { events += "role:$role" }
    override fun onSpeakerLevels(speakers: List<AppSpeaker>) { levels += speakers }
    override fun onNetworkQuality(uid: String, quality: AppNetworkQuality) { events += "quality:$uid:$quality" }
    override fun onStats(stats: AppStats) { this.stats += stats }
    override fun onUserMediaChanged(user: AppRemoteUser, video: Boolean, audio: Boolean) { events += "media:${user.uid}:$video:$audio" }
    override fun onMusicStateChanged(state: AppMusicState) { events += "music:$state" }
    override fun onMusicFinished() { events += "musicFinished" }
    override fun onLocalVideoChanged() { events += "localVideo" }
    override fun onFirstRemoteVideoFrame(uid: String, elapsedMs: Long) { events += "firstFrame:$uid" }
    override fun onConnectionStage(stage: AppConnectionStage, uid: String?, elapsedMs: Long) { events += "stage:$stage:$uid" }
    override fun onRemoteStats(stats: List<AppRemoteStats>) { remoteStats += stats }
}

/** Engines joined to one room on the stand-in server; all are destroyed after each test. */
abstract class RoomTestBase {
    val server: LiveKitServer = LiveKitServer.start(URL)
    /**
     * A random room name gives each test instance its own room on the server.
     */
    val room = "room-" + UUID.randomUUID()
    private val engines = mutableListOf<AppEngine>()

    fun engine(handler: AppEventHandler, options: AppEngineOptions = AppEngineOptions()): AppEngine =
        AppEngine.create(RuntimeEnvironment.getApplication(), "app_test", handler, options).also { engines += it }

    /**
     * The metadata JSON carries the role. Audience tokens default to canPublish = false, and every
     * other role may publish.
     */
    fun token(uid: String, role: String = "host", canPublish: Boolean = role != "audience") =
        server.createToken(uid, room, name = "User $uid", metadata = """{"role":"$role","appId":"app_test","level":7}""", canPublish = canPublish)

    /** Creates an engine and joins [uid] to the room, waiting for onJoined. */
    fun join(
        uid: String,
        role: String = "host",
        handler: Recorder = Recorder(),
        options: AppJoinOptions = AppJoinOptions(role = if (role == "audience") AppRole.AUDIENCE else AppRole.HOST, microphone = false),
        engineOptions: AppEngineOptions = AppEngineOptions(),
    ): Pair<AppEngine, Recorder> {
        val engine = engine(handler, engineOptions)
        engine.joinChannelAsync(token(uid, role), URL, options)
        // join returns only after onJoined reports this uid, so later steps can rely on the
        // session being up.
        await("$uid to join") { handler.has("joined:$uid") }
        return engine to handler
    }

    @After
    fun destroyEngines() {
        // Each engine is destroyed, and the looper then runs briefly so that work posted during
        // teardown finishes before the next test.
        engines.forEach { it.destroy() }
        idle(20)
    }
}

/** Feeds every AudioRecord a 440 Hz sine of [amplitude] (full scale 1.0). */
fun micTone(amplitude: Double) {
    // t counts samples across all reads, so the sine continues smoothly from one buffer to the
    // next. At amplitude 0.1 the peak sample is 3276.
    var t = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            // The phase is computed for a 48 000 Hz sample rate.
            for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (amplitude * 32767 * sin(2 * PI * 440 * t++ / 48000)).toInt().toShort()
            return sizeInShorts
        }
    })
}

/** Registers a [seconds]-long PCM sine of [amplitude] at [path] with the device's decoder. */
fun musicFile(path: String, seconds: Int = 1, amplitude: Double = 0.1, rate: Int = 48000, channels: Int = 1) {
    // The buffer holds two bytes per sample. One second of mono at 48 000 Hz is 96 000 bytes, in
    // the device's native byte order.
    val pcm = ByteBuffer.allocate(rate * seconds * channels * 2).order(ByteOrder.nativeOrder())
    // i / channels gives every channel of a frame the same sample value.
    for (i in 0 until rate * seconds * channels) pcm.putShort((amplitude * 32767 * sin(2 * PI * 440 * (i / channels) / rate)).toInt().toShort())
    // KEY_DURATION is given in microseconds.
    val format = MediaFormat.createAudioFormat("audio/raw", rate, channels).apply { setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L) }
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm.array())
    // The registered decoder copies each input buffer to its output unchanged, so the decoded
    // audio is the raw PCM above.
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(960, 960) { input, output -> output.put(input) })
}
