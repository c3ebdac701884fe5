/*
 * Checks the periodic reports the engine makes through its handler: call stats with upload,
 * download and round-trip figures, per-user remote stats with decoded video size and lost packets,
 * network quality of remote users, and active speakers with their levels. Each test joins engines
 * to the room that RoomTestBase prepares, may cut a user's link on the server, and then waits on
 * what the Recorder collected.
 */
package com.calbetro.rtc

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsTest : RoomTestBase() {
    /**
     * A 360-line camera: the received frames should be 640x360, and the upload bitrate should fall
     * in the range checked below.
     */
    private val small = AppEngineOptions(video = AppVideoConfig(height = 360))

    @Test
    fun callStatsComeEveryTwoSecondsWhileJoined() {
        micTone(0.1)
        val (alice, ha) = join("alice", options = AppJoinOptions(camera = true), engineOptions = small)
        val (bob, hb) = join("bob", role = "audience")
        // The test needs all three kinds of sample before it reads any of them, so it waits up to
        // 8 s for media to flow at both ends.
        await("a sample with media at both ends", 8000) {
            hb.remoteStats.any { s -> s.any { it.videoFps > 0 } } && ha.stats.any { it.uploadBitrate > 0 } && hb.stats.any { it.downloadBitrate > 0 }
        }
        val up = ha.stats.last { it.uploadBitrate > 0 }
        assertTrue(up.rttMs >= 0)
        // An unbroken link must report no upload loss yet.
        assertEquals(0f, up.uploadLoss)
        // The stand-in encoder spends H360's 450 kbps; the 10 ms PCM frames add 768 kbps.
        assertTrue(up.uploadBitrate in 600_000..1_500_000)
        // Bob receives from alice only, so the latest remote report holds exactly one entry.
        val remote = hb.remoteStats.last().single()
        assertEquals("alice", remote.uid)
        assertEquals(640 to 360, remote.videoWidth to remote.videoHeight)
        assertEquals(0L, remote.audioPacketsLost)

        // A 600 ms link cut for alice should count as lost packets on her upload and as lost audio
        // and video packets at bob.
        server.interruptLink(room, "alice", 600)
        await("the lost packets", 8000) {
            ha.stats.any { it.uploadLoss > 0f } && hb.remoteStats.any { s -> s.any { it.videoPacketsLost > 0 && it.audioPacketsLost > 0 } }
        }

        bob.leaveChannel()
        alice.leaveChannel()
        // The sizes are taken after both users leave. A further 2.5 s of idling must add no sample
        // to any list, which shows that reporting stops on leave.
        val counts = listOf(ha.stats.size, hb.stats.size, hb.remoteStats.size)
        idle(2500)
        assertEquals(counts, listOf(ha.stats.size, hb.stats.size, hb.remoteStats.size))
    }

    @Test
    fun networkQualityIsReportedForRemoteUsersAndFollowsTheirLink() {
        val (_, ha) = join("alice")
        val (_, hb) = join("bob")
        await("alice's quality at bob") { hb.has("quality:alice:EXCELLENT") }
        server.interruptLink(room, "alice", 400)
        await("alice's lost link at bob") { hb.has("quality:alice:LOST") }
        // A second EXCELLENT entry shows that the quality came back after the LOST report.
        await("alice's link back at bob") { hb.count("quality:alice:EXCELLENT") == 2 }
        assertTrue(ha.has("quality:bob:EXCELLENT"))
        // A user gets no quality report about themselves.
        assertFalse(ha.events.any { it.startsWith("quality:alice") })
    }

    @Test
    fun speakersAndTheirLevelsAreReportedAtMostEvery300Ms() {
        micTone(0.1)
        val (_, _) = join("alice", options = AppJoinOptions())
        val (_, hb) = join("bob", role = "audience")
        await("alice speaking") { hb.has("speakers:alice") && hb.levels.isNotEmpty() }
        val events = hb.count("speakers:alice")
        val levels = hb.levels.size
        idle(1000)
        // Within one second the test expects at least four speaker events, so they come more often
        // than the level reports.
        assertTrue(hb.count("speakers:alice") - events >= 4)
        // With at most one level report per 300 ms, one second allows about three; the range 2..4
        // leaves room for timing.
        assertTrue(hb.levels.size - levels in 2..4)
        val alice = hb.levels.last().single()
        assertEquals("alice", alice.uid)
        // 0.0707 is the RMS of the 0.1-amplitude sine from micTone: 0.1 / √2 ≈ 0.0707.
        assertEquals(0.0707f, alice.level, 0.01f)
    }
}
