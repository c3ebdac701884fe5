/*
 * Tests how AppEngine handles audio, with several engines joined to one room through the
 * RoomTestBase helpers (join, await, idle, micTone, musicFile). Most checks measure the level a
 * listener actually plays out for a remote user, and they run in sequence: each test changes one
 * setting on an engine, then waits until the level heard elsewhere matches. The expected levels
 * come from the RMS of the injected tone multiplied by the volumes set. The speakerphone test
 * instead checks the shadow AudioManager, and the noise-suppression test counts track
 * subscriptions.
 */
package com.calbetro.rtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaFormat
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioTest : RoomTestBase() {
    /** The level at which [listener] plays [uid]'s microphone out, once it is near [expected]. */
    private fun awaitLevel(listener: AppEngine, uid: String, expected: Double, what: String) = await("$what: level $expected") {
        // Reads the first audio publication of the remote user as the listener sees it; until that
        // track is subscribed the cast gives null and the condition stays false.
        val track = listener.getUser(uid)?.raw?.audioTrackPublications?.firstOrNull()?.second as? RemoteAudioTrack
        // The tolerance is 10 % of the target plus 0.002. For 0.0354 that is about 0.0055, and for
        // 0.0 only 0.002, so a muted track must play out below 0.002.
        track != null && Math.abs(track.playoutLevel - expected) < expected * 0.1 + 0.002
    }

    @Test
    fun playbackVolumesAndMutesApplyToRemoteAudio() {
        micTone(0.1) // RMS 0.0707
        val (alice, _) = join("alice")
        val (bob, _) = join("bob", role = "audience")
        bob.setPlaybackVolume(50)
        alice.enableMicrophone(true)
        // The track subscribed after the call still plays at half volume.
        awaitLevel(bob, "alice", 0.0354, "half volume")
        bob.muteRemoteUser("alice", true)
        awaitLevel(bob, "alice", 0.0, "muted")
        bob.setPlaybackVolume(200)
        bob.setRemoteVolume("alice", 100)
        // Gives the volume calls time to take effect, so the next check shows that the mute still
        // outranks them.
        idle(100)
        awaitLevel(bob, "alice", 0.0, "still muted")
        bob.muteRemoteUser("alice", false)
        // 0.1414 is 0.0707 times the playback volume of 200; the per-user 100 set while muted does
        // not show in this level.
        awaitLevel(bob, "alice", 0.1414, "unmuted at the playback volume")
        bob.setRemoteVolume("alice", 100)
        // Setting the per-user 100 now brings the level back to 0.0707, so the test expects it to
        // replace the playback volume of 200 rather than multiply with it.
        awaitLevel(bob, "alice", 0.0707, "per-user volume")
    }

    @Test
    fun speakerphoneRoutesToTheLoudspeakerOrTheEarpiece() {
        val audioManager = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val engine = engine(Recorder())
        // With only an earpiece among the output devices, asking for the speakerphone leaves it
        // off.
        shadowOf(audioManager).setOutputDevices(listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()))
        engine.setSpeakerphone(true)
        assertFalse(audioManager.isSpeakerphoneOn)
        shadowOf(audioManager).setOutputDevices(listOf(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(),
        ))
        // Once a built-in speaker is listed, the same call switches the speakerphone on.
        engine.setSpeakerphone(true)
        assertTrue(audioManager.isSpeakerphoneOn)
        engine.setSpeakerphone(false)
        assertFalse(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun publishedAudioCarriesTheRecordingVolumeAndMicGain() {
        micTone(0.1)
        val (alice, _) = join("alice", options = AppJoinOptions())
        val (bob, _) = join("bob", role = "audience")
        // With default join options the microphone is published at unity, so bob hears the tone's
        // own RMS.
        awaitLevel(bob, "alice", 0.0707, "unity")
        alice.setMicGain(200)
        assertEquals(200, alice.getMicGainPercent())
        awaitLevel(bob, "alice", 0.1414, "mic gain 200")
        alice.setMicGain(100)
        // Gain back at 100 with the recording volume at 50 gives half the tone, 0.0354.
        alice.setRecordingVolume(50)
        awaitLevel(bob, "alice", 0.0354, "recording volume 50")
        // 900 is out of range; the engine reports 400 as the clamped gain.
        alice.setMicGain(900)
        assertEquals(400, alice.getMicGainPercent())
        // The engine's options reach the processor: AGC lifts the -23 dBFS tone toward -10 dBFS.
        join("carol", options = AppJoinOptions(), engineOptions = AppEngineOptions(audio = AppAudioOptions(agcTargetLevelDbfs = -10)))
        // The tone's 0.0707 is about -23 dBFS (20·log10 0.0707), and 0.316 is -10 dBFS as a linear
        // RMS (10^(-10/20)).
        awaitLevel(bob, "carol", 0.316, "AGC toward -10 dBFS")
    }

    @Test
    fun noiseSuppressionRestartsALiveMicrophone() {
        val (alice, _) = join("alice", options = AppJoinOptions())
        val (_, hb) = join("bob", role = "audience")
        await("alice's microphone") { hb.has("trackSubscribed:alice") }
        // Noise suppression is on by default for a join with default options.
        assertTrue(alice.isNoiseSuppressionEnabled)
        alice.setNoiseSuppression(false)
        // Turning noise suppression off re-creates alice's microphone track, which bob sees as a
        // second subscription.
        await("the restarted microphone") { hb.count("trackSubscribed:alice") == 2 }
        assertFalse(alice.isNoiseSuppressionEnabled)
        val track = alice.raw.localParticipant.audioTrackPublications.single().second as LocalAudioTrack
        assertFalse(track.options.noiseSuppression)
        // Repeating the same value changes nothing: there is still no third subscription after 200
        // ms.
        alice.setNoiseSuppression(false)
        idle(200)
        assertEquals(2, hb.count("trackSubscribed:alice"))
    }

    @Test
    fun musicIsMixedIntoThePublishedAudioAndEnds() {
        micTone(0.3)
        musicFile("/sdcard/tone.raw", seconds = 10)
        // Alice joins with the microphone off, so anything bob hears from her must come from the
        // music.
        val (alice, ha) = join("alice", options = AppJoinOptions(microphone = false))
        val (bob, _) = join("bob", role = "audience")
        assertFalse(alice.isMicrophoneEnabled)
        alice.playMusic("/sdcard/tone.raw")
        // The microphone track is published for the music, but only the music is heard.
        awaitLevel(bob, "alice", 0.0707, "the music alone")
        assertEquals(AppMusicState.PLAYING, alice.getMusicState())
        // The 10-second file reports a duration of 10 000 ms.
        assertEquals(10_000, alice.getMusicDuration())
        // The second argument is the publish volume; 200 doubles the heard 0.0707 to 0.1414.
        alice.setMusicVolume(100, 200)
        awaitLevel(bob, "alice", 0.1414, "the music at publish volume 200")

        alice.pauseMusic()
        assertEquals(AppMusicState.PAUSED, alice.getMusicState())
        idle(100)
        // The position read after 100 ms of pause must not move during the next 200 ms.
        val paused = alice.getMusicPosition()
        idle(200)
        assertEquals(paused, alice.getMusicPosition())
        alice.resumeMusic()
        // The decoder runs ahead of playback by up to the ring's length; a seek empties the ring.
        alice.seekMusic(9500)
        await("the seek") { alice.getMusicPosition() >= 9500 }
        // Playing on from 9.5 s, the 10 s file ends about half a second later.
        await("the end of the music") { ha.has("musicFinished") }
        assertEquals(listOf("music:PLAYING", "music:PAUSED", "music:PLAYING", "music:STOPPED"), ha.events.filter { it.startsWith("music:") })
        // The music had published alice's microphone track while her microphone was off; once the
        // music ends, that track is unpublished again.
        await("the microphone unpublished") { bob.getUser("alice")?.hasAudio == false }

        // A 24 kHz stereo file is converted to the microphone's 48 kHz mono at the same level.
        musicFile("/sdcard/stereo.raw", seconds = 2, rate = 24000, channels = 2)
        alice.playMusic("/sdcard/stereo.raw")
        // This is the same 0.1414 as the mono file gives at publish volume 200.
        awaitLevel(bob, "alice", 0.1414, "the converted music at publish volume 200")
        // A seek after the whole file was decoded plays on from there.
        await("the music under way") { alice.getMusicPosition() >= 500 }
        alice.seekMusic(0)
        idle(300)
        // After a seek back to the start, the 2 s file is still playing 300 ms later instead of
        // finishing.
        assertEquals(AppMusicState.PLAYING, alice.getMusicState())
        alice.stopMusic()
        assertEquals(AppMusicState.STOPPED, alice.getMusicState())

        // Registers a file with the shadow extractor whose only track is video.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/sdcard/video.raw"), MediaFormat.createVideoFormat("video/raw", 16, 16), ByteArray(16))
        alice.playMusic("/sdcard/video.raw")
        // The unplayable file is reported through the error callback rather than thrown from
        // playMusic.
        await("the error") { ha.errors.any { it is IllegalArgumentException } }
        assertEquals(AppMusicState.STOPPED, alice.getMusicState())
    }
}
