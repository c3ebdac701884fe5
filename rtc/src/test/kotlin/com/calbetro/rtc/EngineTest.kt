/*
 * Checks how AppEngine is created and how it picks the published video codec, under Robolectric so
 * that the device's encoder list comes from ShadowMediaCodecList. An explicit codec is reported as
 * is. AUTO reports vp8 only after a hardware VP8 encoder has been added to the shadow list, and
 * h264 before that.
 */
package com.calbetro.rtc

import android.media.MediaCodecInfo
import android.media.MediaFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    /**
     * Declared as a getter, so each use fetches the application of the current Robolectric run.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun createGivesAnEngineAndRefusesABlankAppId() {
        val engine = AppEngine.create(context, "app_1", Recorder())
        assertEquals("app_1", engine.appId)
        // No hardware VP8 encoder here: AUTO falls back to H.264.
        assertEquals("h264", engine.getPublishedCodec())
        val media = AppEngine.create(context, "app_2", null, AppEngineOptions(audioScenario = AppAudioScenario.MEDIA))
        assertEquals("app_2", media.appId)
        // An app id made only of whitespace counts as blank and is refused.
        assertThrows(IllegalArgumentException::class.java) { AppEngine.create(context, "  ") }
        engine.destroy(); media.destroy()
    }

    @Test
    fun publishedCodecFollowsTheConfigAndTheDevicesEncoders() {
        fun codec(c: AppVideoCodec) = AppEngine.create(context, "app", null, AppEngineOptions(video = AppVideoConfig(codec = c))).getPublishedCodec()
        assertEquals("vp8", codec(AppVideoCodec.VP8))
        assertEquals("h264", codec(AppVideoCodec.H264))
        // Adds a hardware-accelerated VP8 encoder to the shadow list for the rest of this test,
        // which is why the AUTO check comes after it.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.vp8.encoder").setIsEncoder(true).setIsHardwareAccelerated(true)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setColorFormats(intArrayOf(21))
                        .setProfileLevels(arrayOf(MediaCodecInfo.CodecProfileLevel()))
                        .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_VP8) }).build(),
                ).build(),
        )
        assertEquals("vp8", codec(AppVideoCodec.AUTO))
    }
}
