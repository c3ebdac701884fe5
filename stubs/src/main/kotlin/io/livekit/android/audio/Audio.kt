// Stand-in for the LiveKit Android SDK's audio hooks (see README.md): the capture post-processor
// interface, the buffer-callback dispatcher and mixer, and the speaker routing handler.
package io.livekit.android.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice
import livekit.org.webrtc.audio.JavaAudioDeviceModule.AudioBufferCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Processes captured audio: float samples in [-1, 1], changed in place. */
interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

data class AudioProcessorOptions(val capturePostProcessor: AudioProcessorInterface? = null)

/** Hands each captured buffer on to the callback set on it. */
class AudioBufferCallbackDispatcher : AudioBufferCallback {
    @Volatile private var bufferCallback: AudioBufferCallback? = null

    fun setBufferCallback(callback: AudioBufferCallback?) {
        bufferCallback = callback
    }

    override fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long =
        bufferCallback?.onBuffer(buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs) ?: captureTimeNs
}

/** Mixes the PCM16 audio that [onBufferRequest] answers into each captured frame. */
abstract class MixerAudioBufferCallback : AudioBufferCallback {
    class BufferResponse(val byteBuffer: ByteBuffer?, val captureTimeNs: Long? = null)

    abstract fun onBufferRequest(
        originalBuffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long,
    ): BufferResponse?

    override fun onBuffer(buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long {
        val response = onBufferRequest(buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs) ?: return captureTimeNs
        val add = response.byteBuffer?.duplicate()?.order(ByteOrder.nativeOrder()) ?: return captureTimeNs
        val out = buffer.duplicate().order(ByteOrder.nativeOrder())
        for (i in 0 until minOf(bytesRead, add.remaining()) / 2) {
            val sum = out.getShort(i * 2) + add.getShort(add.position() + i * 2)
            out.putShort(i * 2, sum.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        return response.captureTimeNs ?: captureTimeNs
    }
}

/** Starts and stops the room's audio session. */
interface AudioHandler {
    fun start()
    fun stop()
}

/** Routes the room's audio through AudioManager to the devices that the platform reports. */
class AudioSwitchHandler(context: Context, private val audioMode: Int) : AudioHandler {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val availableAudioDevices: List<AudioDevice>
        get() = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull {
            when (it.type) {
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.Speakerphone()
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDevice.Earpiece()
                else -> null
            }
        }

    fun selectDevice(device: AudioDevice?) {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = device is AudioDevice.Speakerphone
    }

    override fun start() {
        audioManager.mode = audioMode
    }

    override fun stop() {
        audioManager.mode = AudioManager.MODE_NORMAL
    }
}
