// Stand-in for the LiveKit Android SDK's entry point and options (see README.md).
package io.livekit.android

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/** How the room's audio is played: the audio mode, attributes and stream type. */
sealed class AudioType(val audioMode: Int, val audioAttributes: AudioAttributes, val audioStreamType: Int) {
    /**
     * Only call and custom types exist in this stub; the SDK's AudioType also offers a media type.
     */
    class CallAudioType : AudioType(
        AudioManager.MODE_IN_COMMUNICATION,
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        AudioManager.STREAM_VOICE_CALL,
    )
    class CustomAudioType(audioMode: Int, audioAttributes: AudioAttributes, audioStreamType: Int) :
        AudioType(audioMode, audioAttributes, audioStreamType)
}

data class AudioOptions(
    val audioOutputType: AudioType? = null,
    val javaAudioDeviceModuleCustomizer: ((JavaAudioDeviceModule.Builder) -> Unit)? = null,
    val audioProcessorOptions: AudioProcessorOptions? = null,
)

/**
 * LiveKitOverrides here holds only audio options; the SDK's class also takes further overrides,
 * such as an OkHttp client.
 */
data class LiveKitOverrides(val audioOptions: AudioOptions? = null)

data class ConnectOptions(val autoSubscribe: Boolean = true)

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions? = null,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults? = null,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
)

object LiveKit {
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room {
        val audio = overrides.audioOptions ?: AudioOptions()
        val builder = JavaAudioDeviceModule.builder()
        audio.javaAudioDeviceModuleCustomizer?.invoke(builder)
        return Room(
            appContext, options, audio.audioOutputType ?: AudioType.CallAudioType(),
            builder.createAudioDeviceModule(), audio.audioProcessorOptions?.capturePostProcessor,
        )
    }
}
