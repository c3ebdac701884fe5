/*
 * Exercises the engine's video paths against the in-process server. It covers publishing camera
 * and microphone and seeing them at another user, AppVideoView following remote and local tracks,
 * the single first-frame report, capturing a local frame as a Bitmap, video config changes that
 * restart capture or republish, and remote quality and enable controls. Frames are observed
 * through a VideoSink added to a remote user's track. The sink records the first luma byte, the
 * width and a count, and the tests wait on these or on Recorder events. The NATIVE graphics mode
 * lets the tests read Bitmap pixels back.
 */
package com.calbetro.rtc

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoQuality
import livekit.org.webrtc.VideoSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VideoTest : RoomTestBase() {
    /**
     * A 360-line camera: received frames are expected to be 640 wide.
     */
    private val small = AppEngineOptions(video = AppVideoConfig(height = 360))

    /** What the frames of [uid]'s video at [engine] look like: the last luma value and size. */
    private class Frames {
        // The sink writes these fields while the test reads them in await loops, so they are
        // volatile. A luma of -1 means no frame has arrived yet.
        @Volatile var luma = -1
        @Volatile var width = 0
        @Volatile var count = 0
        val sink = VideoSink { f ->
            val i420 = f.buffer.toI420()!!
            // The first byte of the Y plane is masked to 0..255, because the byte is signed in
            // Kotlin.
            luma = i420.dataY.get(0).toInt() and 0xff
            width = f.buffer.width
            count++
        }
    }

    private fun watch(engine: AppEngine, uid: String): Frames {
        // The renderer can be added only once bob has subscribed to alice's video track.
        await("$uid's video") { engine.getUser(uid)?.videoTrack != null }
        return Frames().also { engine.getUser(uid)!!.videoTrack!!.addRenderer(it.sink) }
    }

    @Test
    fun cameraAndMicrophonePublishAndTheOthersSeeThem() {
        val (alice, ha) = join("alice", engineOptions = small)
        val (bob, hb) = join("bob")
        alice.enableCamera(true)
        await("the local video") { alice.hasLocalVideo && ha.has("localVideo") }
        // "media:alice:true:false" means video on and audio off as seen by bob.
        await("alice's camera at bob") { hb.has("trackSubscribed:alice") && hb.has("media:alice:true:false") }
        alice.enableMicrophone(true)
        await("alice's microphone at bob") { hb.has("media:alice:true:true") }
        assertTrue(alice.isMicrophoneEnabled)

        val frames = watch(bob, "alice")
        await("a front camera frame") { frames.luma >= 0 }
        val front = frames.luma
        alice.switchCamera()
        // The test expects the back camera's frames to differ in luma from the front camera's, and
        // uses that to detect the switch.
        await("a back camera frame") { frames.luma != front }

        alice.enableCamera(false)
        alice.enableMicrophone(false)
        await("alice's media gone at bob") { hb.has("media:alice:false:false") }
        assertFalse(alice.hasLocalVideo)
        assertFalse(alice.isMicrophoneEnabled)
        // Two localVideo events: one when the camera turned on and one when it turned off.
        assertEquals(2, ha.count("localVideo"))
    }

    @Test
    fun videoViewsWaitForTheTrackAndFollowTheLocalCamera() {
        val (alice, _) = join("alice", engineOptions = small)
        val (bob, _) = join("bob")
        val context = RuntimeEnvironment.getApplication()
        val remote = AppVideoView(context)
        remote.attach(bob, bob.getUser("alice")!!)
        val local = AppVideoView(context)
        local.attachLocal(alice)
        // Neither view renders before alice publishes video, even though both are attached.
        assertFalse(remote.isRendering())
        assertFalse(local.isRendering())

        alice.enableCamera(true)
        await("both views") { remote.isRendering() && local.isRendering() }
        // The remote view's renderer is its first child.
        val renderer = remote.getChildAt(0) as TextureViewRenderer
        await("frames in the remote view") { renderer.framesRendered > 0 }
        // 640 wide follows from the 360-line config.
        assertEquals(640, renderer.frameWidth)

        alice.enableCamera(false)
        await("the local view to stop") { !local.isRendering() }
        alice.enableCamera(true)
        await("the local view to follow the new camera") { local.isRendering() }
        remote.detach()
        assertFalse(remote.isRendering())
        local.release()
        assertFalse(local.isRendering())
    }

    @Test
    fun theFirstRemoteFrameIsReportedOncePerUser() {
        val (alice, _) = join("alice", engineOptions = small)
        val (_, hb) = join("bob")
        alice.enableCamera(true)
        await("the first frame") { hb.has("firstFrame:alice") && hb.has("stage:FIRST_REMOTE_VIDEO_FRAME:alice") }
        alice.enableCamera(false)
        alice.enableCamera(true)
        // Turning the camera off and on republishes it, so bob subscribes a second time.
        await("the camera again") { hb.count("trackSubscribed:alice") == 2 }
        // Time for a late duplicate report to appear before the counts are checked.
        idle(300)
        assertEquals(1, hb.count("firstFrame:alice"))
        assertEquals(1, hb.count("stage:FIRST_REMOTE_VIDEO_FRAME:alice"))
    }

    @Test
    fun captureLocalFrameGivesTheCamerasPictureOnTheMainThread() {
        val (alice, _) = join("alice", engineOptions = small)
        // none starts out non-null, so the assert proves that the callback set it to null. Because
        // the assert follows directly, the call must answer before returning when no camera runs.
        var none: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        alice.captureLocalFrame(200) { none = it }
        assertNull(none)

        alice.enableCamera(true)
        await("the camera") { alice.hasLocalVideo }
        var bitmap: Bitmap? = null
        var onMain = false
        // The callback records whether it ran on the main looper.
        alice.captureLocalFrame(200) { bitmap = it; onMain = Looper.myLooper() == Looper.getMainLooper() }
        await("the frame") { bitmap != null }
        assertTrue(onMain)
        // 640x360 halves once while the edge stays at or above 200.
        assertEquals(320, bitmap!!.width)
        assertEquals(180, bitmap!!.height)
        // The centre pixel of the 320x180 picture.
        val pixel = bitmap!!.getPixel(160, 90)
        // The front camera's frames are a warm red (Y 120, U 90, V 200).
        assertTrue(Color.red(pixel) > 180 && Color.blue(pixel) < 100)
    }

    @Test
    fun videoConfigSnapsToAPresetAndRestartsOrRepublishes() {
        val (alice, _) = join("alice")
        val (bob, hb) = join("bob")
        // A height of 600 is kept as requested in the stored config. The 540p frames awaited below
        // show that capture snaps it to a preset, 960 wide.
        alice.setVideoConfig(AppVideoConfig(height = 600))
        idle(50)
        assertEquals(AppVideoConfig(height = 600), alice.getCurrentVideoConfig())
        // The camera was off: the config applies when it starts.
        alice.enableCamera(true)
        val frames = watch(bob, "alice")
        await("540p frames") { frames.width == 960 }

        alice.setVideoConfig(AppVideoConfig(height = 360))
        await("a restarted capture at 360p") { frames.width == 640 }
        // A change of resolution only restarts capture, so bob still has one subscription.
        assertEquals(1, hb.count("trackSubscribed:alice"))

        alice.setVideoConfig(AppVideoConfig(height = 360, maxBitrate = 300_000))
        // A new maxBitrate makes the camera republish, which bob sees as a second subscription.
        await("the republished camera") { hb.count("trackSubscribed:alice") == 2 }
        assertEquals(300_000, alice.getCurrentVideoConfig().maxBitrate)

        // A new frame rate or codec reaches the encoder through a republish.
        alice.setVideoConfig(AppVideoConfig(height = 360, maxBitrate = 300_000, codec = AppVideoCodec.VP8))
        await("the camera republished for VP8") { hb.count("trackSubscribed:alice") == 3 }
        alice.setVideoConfig(AppVideoConfig(height = 360, maxBitrate = 300_000, fps = 15, codec = AppVideoCodec.VP8))
        await("the camera republished at 15 fps") { hb.count("trackSubscribed:alice") == 4 }
    }

    @Test
    fun remoteVideoControlsReachThePublication() {
        val (alice, _) = join("alice", engineOptions = small)
        val (bob, _) = join("bob")
        alice.enableCamera(true)
        val frames = watch(bob, "alice")
        // The SDK publication is reached through raw, so the tests can check what the controls set
        // on it.
        val publication = bob.getUser("alice")!!.raw.videoTrackPublications.single().first as RemoteTrackPublication

        bob.setRemoteVideoQuality("alice", AppRemoteQuality.LOW)
        // The quality change shows on the publication at once, without waiting.
        assertEquals(VideoQuality.LOW, publication.videoQuality)
        bob.setRemoteVideoEnabled("alice", false)
        // Frames already in flight get 100 ms to land. The count must then stay the same over a
        // further 200 ms.
        idle(100)
        val stopped = frames.count
        idle(200)
        assertEquals(stopped, frames.count)
        bob.setRemoteVideoEnabled("alice", true)
        await("the video again") { frames.count > stopped }
        assertNotEquals(0, frames.count)
    }
}
