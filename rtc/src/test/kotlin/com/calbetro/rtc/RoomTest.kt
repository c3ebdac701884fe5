/*
 * Tests joining, presence, messaging, role changes and link loss, with several engines in one room
 * on the server from RoomTestBase. Each join gives an engine and a Recorder whose event strings,
 * messages, data and gifts the tests inspect. Server-side changes are made through
 * server.updateParticipant, interruptLink and removeParticipant, and they reach the engines
 * asynchronously. For that reason most checks wait with await, and idle gives time before
 * asserting that something did not happen.
 */
package com.calbetro.rtc

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomTest : RoomTestBase() {

    @Test
    fun joinConnectsAndAHostPublishesItsMicrophone() {
        val (alice, ha) = join("alice", options = AppJoinOptions())
        // The connected stage event carries no reason, which the Recorder writes as null.
        assertTrue(ha.has("stage:CONNECTED:null"))
        assertEquals("alice", alice.getLocalUid())
        assertEquals(room, alice.getChannelName())
        assertTrue(alice.isMicrophoneEnabled)

        val hb = Recorder()
        val bob = engine(hb)
        // The suspending joinChannel returns only after the join, so the joined and userJoined
        // events can be asserted without waiting.
        runBlocking { bob.joinChannel(token("bob", "audience"), URL, AppJoinOptions(role = AppRole.AUDIENCE)) }
        assertTrue(hb.has("joined:bob"))
        assertTrue(hb.has("userJoined:alice"))
        await("alice's microphone at bob") { bob.getUser("alice")?.hasAudio == true }
        await("bob at alice") { alice.getUser("bob") != null }
        // An audience member publishes nothing; the pause makes the check below meaningful rather
        // than merely early.
        idle(200)
        assertFalse(alice.getUser("bob")!!.hasAudio)

        // Joining again on an engine that is already joined throws instead of reconnecting.
        assertThrows(IllegalStateException::class.java) { runBlocking { alice.joinChannel(token("alice"), URL) } }

        val hc = Recorder()
        // A malformed token fails asynchronously: it is reported as an error, and no joined event
        // follows.
        engine(hc).joinChannelAsync("not.a-token", URL)
        await("the malformed token's error") { hc.errors.isNotEmpty() }
        assertFalse(hc.events.any { it.startsWith("joined") })
    }

    @Test
    fun leavingAndDestroyingTellTheOthersAndAnEngineCanJoinAgain() {
        val (alice, ha) = join("alice")
        val (bob, _) = join("bob")
        // Leaving is seen by the others as userLeft, and the same engine can then join again, so
        // alice sees userJoined:bob twice.
        bob.leaveChannel()
        await("bob to leave") { ha.has("userLeft:bob") }
        assertFalse(bob.isJoined)
        bob.joinChannelAsync(token("bob"), URL, AppJoinOptions(microphone = false))
        await("bob to join again") { ha.count("userJoined:bob") == 2 && bob.isJoined }
        val hb = Recorder()
        val carol = join("carol", handler = hb).first
        // Destroying an engine also removes its user from the room for the others.
        alice.destroy()
        await("alice to leave") { hb.has("userLeft:alice") }
        assertEquals(listOf("bob"), carol.getRemoteUsers().map { it.uid })
    }

    @Test
    fun presenceSortsUsersByTheRoleInTheirMetadata() {
        val (alice, ha) = join("alice")
        join("bob", role = "audience")
        join("carol", role = "cohost")
        await("bob and carol") { alice.getRemoteUsers().size == 2 }
        // Users are sorted by the role in their metadata: bob counts as audience and carol as a
        // host.
        assertEquals(listOf("bob"), alice.getAudience().map { it.uid })
        assertEquals(1, alice.getAudienceCount())
        assertEquals(listOf("carol"), alice.getHosts().map { it.uid })
        val bob = alice.getUser("bob")!!
        assertEquals(AppRole.AUDIENCE, bob.role)
        assertEquals(AppRole.COHOST, alice.getUser("carol")!!.role)
        assertEquals("User bob", bob.displayName)
        assertEquals(mapOf("level" to 7), bob.attributes)
        assertEquals(listOf("bob"), ha.audience.last().map { it.uid })
        assertNull(alice.getUser("nobody"))
        // Metadata that is not JSON makes the role fall back to AUDIENCE with empty attributes, so
        // the audience count rises to 2.
        server.updateParticipant(room, "carol", metadata = "not json")
        await("carol's new metadata") { alice.getUser("carol")!!.metadata == "not json" }
        assertEquals(AppRole.AUDIENCE, alice.getUser("carol")!!.role)
        assertEquals(emptyMap<String, Any?>(), alice.getUser("carol")!!.attributes)
        assertEquals(2, alice.getAudienceCount())
    }

    @Test
    fun messagesReachTheOthersAndAreQueuedBeforeJoining() {
        val (_, ha) = join("alice")
        val hb = Recorder()
        val bob = engine(hb)
        // A message with neither text nor data is refused at once, even before joining.
        assertThrows(IllegalArgumentException::class.java) { bob.sendMessage() }
        val sent = bob.sendMessage("hello", mapOf("k" to "v", "n" to 3))
        // With 51 messages queued before joining, only 50 are delivered once bob joins.
        repeat(50) { bob.sendMessage("m$it") }
        bob.joinChannelAsync(token("bob"), URL, AppJoinOptions(microphone = false))
        await("the queued messages") { ha.messages.size == 50 }
        // 51 were queued: the oldest, "hello", was dropped.
        assertEquals((0 until 50).map { "m$it" }, ha.messages.map { it.text })
        val live = bob.sendMessage("live", mapOf("k" to "v", "n" to 3))
        await("the live message") { ha.messages.size == 51 }
        val got = ha.messages.last()
        // The id returned by sendMessage is the id the receiver gets, along with the text, data
        // and sender.
        assertEquals(live.id, got.id)
        assertEquals("live", got.text)
        assertEquals(mapOf("k" to "v", "n" to 3), got.data)
        assertEquals("bob", got.from?.uid)
        assertTrue(sent.id != live.id)
        // A message with data alone arrives with null text.
        bob.sendMessage(data = mapOf("only" to true))
        await("the data-only message") { ha.messages.size == 52 }
        assertNull(ha.messages.last().text)
    }

    @Test
    fun rawDataReachesTheOthersWithItsSender() {
        val (_, ha) = join("alice")
        val (bob, _) = join("bob")
        bob.sendData(byteArrayOf(1, 2, 3))
        await("the data") { ha.data.isNotEmpty() }
        assertEquals(listOf<Byte>(1, 2, 3), ha.data[0].first.toList())
        // Raw data carries the sender's uid alongside its bytes.
        assertEquals("bob", ha.data[0].second?.uid)
    }

    @Test
    fun giftEnvelopesAreParsedAndMalformedOnesDropped() {
        val (_, ha) = join("alice")
        val (bob, _) = join("bob")
        val gift = JSONObject().put("type", "calbetro.gift").put("txId", "tx1").put("sender", "bob").put("receiver", "alice")
            .put("gift", JSONObject().put("id", "g1").put("name", "Rose").put("imageUrl", "https://example.test/rose.png").put("coinPrice", 5))
        val malformed = JSONObject(gift.toString()).apply { remove("txId") }
        // The envelope without txId is dropped: it yields no gift and, like the valid gift, does
        // not show up as raw data either.
        bob.sendData(malformed.toString().toByteArray())
        bob.sendData(gift.toString().toByteArray())
        await("the gift") { ha.gifts.isNotEmpty() }
        assertEquals(AppGiftEvent("tx1", "g1", "Rose", "https://example.test/rose.png", 5, "bob", "alice", 1), ha.gifts.single())
        assertTrue(ha.data.isEmpty())
        // tryParse gives null for an envelope of another type and for bytes that do not parse as
        // JSON.
        assertNull(AppGiftEvent.tryParse("""{"type":"other"}""".toByteArray()))
        assertNull(AppGiftEvent.tryParse(byteArrayOf(0x7b, 0x22)))
    }

    @Test
    fun theServersRoleChangesSetWhatTheUserPublishes() {
        val (alice, ha) = join("alice", options = AppJoinOptions())
        val (bob, _) = join("bob", role = "audience")
        await("alice's microphone at bob") { bob.getUser("alice")?.hasAudio == true }
        assertEquals(AppRole.HOST, alice.getCurrentRole())
        musicFile("/sdcard/song.raw", seconds = 10)
        alice.playMusic("/sdcard/song.raw")

        // Revoking publish rights with an audience role stops the microphone and the music, and
        // bob sees alice's audio disappear.
        server.updateParticipant(room, "alice", metadata = """{"role":"audience"}""", canPublish = false)
        await("the demotion") { ha.has("role:AUDIENCE") }
        assertEquals(AppRole.AUDIENCE, alice.getCurrentRole())
        assertFalse(alice.isMicrophoneEnabled)
        assertEquals(AppMusicState.STOPPED, alice.getMusicState())
        await("alice's microphone gone at bob") { bob.getUser("alice")?.hasAudio == false }
        assertEquals(AppRole.AUDIENCE, bob.getUser("alice")!!.role)

        // Restoring publish rights with a cohost role turns the microphone back on without a call
        // from the test, and no error is reported along the way.
        server.updateParticipant(room, "alice", metadata = """{"role":"cohost"}""", canPublish = true)
        await("the promotion") { ha.has("role:COHOST") }
        assertTrue(alice.isMicrophoneEnabled)
        await("alice's microphone back at bob") { bob.getUser("alice")?.hasAudio == true }
        assertTrue(ha.errors.isEmpty())
    }

    @Test
    fun anInterruptedLinkReconnectsAndARemovedUserIsDisconnected() {
        val (alice, ha) = join("alice")
        val (_, hb) = join("bob")
        await("alice at bob") { hb.has("userJoined:alice") }
        // Cuts bob's link for 300 ms; his handler must see reconnecting before reconnected.
        server.interruptLink(room, "bob", 300)
        await("the reconnect") { hb.has("reconnected") }
        assertTrue(hb.events.indexOf("reconnecting") < hb.events.indexOf("reconnected"))

        server.removeParticipant(room, "bob")
        await("bob's disconnect") { hb.has("disconnected:PARTICIPANT_REMOVED") }
        // On removal, bob is told that alice left before he gets the disconnect with its reason.
        assertTrue(hb.events.indexOf("userLeft:alice") < hb.events.indexOf("disconnected:PARTICIPANT_REMOVED"))
        await("bob gone at alice") { ha.has("userLeft:bob") }
        assertTrue(alice.getRemoteUsers().isEmpty())
    }
}
