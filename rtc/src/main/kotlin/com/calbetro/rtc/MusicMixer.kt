/*
 * Decodes an audio file on a background thread, converts it to the sample rate and channel count
 * reported by the WebRTC capture callback, and feeds it both into the outgoing mix and to a local
 * speaker track. The decode thread fills a shared ring buffer through put(). onBufferRequest, or
 * pumpLoop when callbacks stop arriving, drains it through take(). The ring indices and count are
 * guarded by lock, which both sides wait and notify on for backpressure. The target format is only
 * learned from callbacks, so the decoder waits briefly for formatKnown before converting.
 */
package com.calbetro.rtc

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import io.livekit.android.audio.MixerAudioBufferCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Host-app music source.
 *
 * The decoded track is converted to the mic's negotiated format and handed to
 * WebRTC through the [MixerAudioBufferCallback] hook alongside the mic frame.
 *
 * Threading model:
 * - decode thread pushes interleaved PCM into a ring buffer;
 * - the WebRTC callback pulls samples, returns them for the outgoing mix and
 *   pushes a copy to the playout [AudioTrack]; when no mic frames flow, the
 *   pump thread feeds the playout [AudioTrack] on its own.
 */
class MusicMixer(private val listener: Listener) : MixerAudioBufferCallback() {

    /**
     * Callbacks arrive on whichever thread changes state: the caller for play, pause and stop, the
     * decode thread for finish and errors, and the capture or pump thread when the speaker track
     * fails to build.
     */
    interface Listener {
        fun onMusicStateChanged(state: AppMusicState)
        fun onMusicFinished()
        fun onMusicError(error: Throwable)
    }

    // Read per callback.
    @Volatile var playoutVolume: Int = 100
    /**
     * Percent gain on the published music copy: 100 leaves samples unchanged, and values above 100
     * amplify and are clipped to the 16-bit range.
     */
    @Volatile var publishVolume: Int = 100
    /**
     * Read only when the speaker AudioTrack is built, so a change takes effect after the next
     * rebuild (format change or stop).
     */
    @Volatile var playoutUsage: Int = AudioAttributes.USAGE_VOICE_COMMUNICATION
    /**
     * Percent gain applied to the mic frame itself; micMuted overrides it with 0.
     */
    @Volatile var recordingVolume: Int = 100
    @Volatile var micMuted: Boolean = false

    /**
     * Written from the caller and decode threads and read by the callback and pump threads, hence
     * volatile.
     */
    @Volatile
    private var state = AppMusicState.STOPPED

    val currentState: AppMusicState get() = state
    /**
     * While set, take() returns 0, so nothing consumes the ring; the decoder keeps filling it
     * until put() blocks on a full buffer.
     */
    @Volatile private var paused = false

    // Ring buffer (interleaved target format)
    private val ring = ShortArray(48000 * 2 * 4) // 4 s @ 48 kHz stereo
    /**
     * readPos and writePos wrap modulo ring.size and stored counts unread shorts; all three are
     * touched only under lock.
     */
    private var readPos = 0
    private var writePos = 0
    private var stored = 0
    private val lock = Object()

    /**
     * Defaults until the first callback overwrites them with the negotiated format.
     */
    private var targetRate = 48000
    private var targetChannels = 1
    /**
     * Set on the first callback and never cleared.
     */
    private val formatKnown = AtomicBoolean(false)

    private var decoder: Thread? = null
    private var pump: Thread? = null
    private val stopRequested = AtomicBoolean(false)
    private val positionMs = AtomicLong(0)
    private val durationMs = AtomicLong(0)
    /**
     * -1 means no pending seek; decodeOnce claims a request with getAndSet so each one is applied
     * once.
     */
    private val seekToMs = AtomicLong(-1)
    /**
     * Timestamp of the last capture callback, used by pumpLoop to tell whether callbacks are
     * flowing.
     */
    private val lastCallbackNs = AtomicLong(0)
    private var playout: AudioTrack? = null
    /**
     * Int.MAX_VALUE stands for endless looping.
     */
    private val loops = AtomicInteger(1)

    fun getPosition(): Int = positionMs.get().let { if (it < 0) it + durationMs.get() else it }.toInt()
    fun getDuration(): Int = durationMs.get().toInt()

    /**
     * A loopCount of zero or less loops forever, and a startMs of zero or less starts from the
     * beginning; e.g. play(p, 2, 5000) plays twice, starting at 5 s.
     */
    fun play(path: String, loopCount: Int, startMs: Int) {
        // Interrupts any previous threads and empties the ring before new threads start.
        stop()
        stopRequested.set(false)
        paused = false
        loops.set(if (loopCount <= 0) Int.MAX_VALUE else loopCount)
        seekToMs.set(if (startMs > 0) startMs.toLong() else -1L)
        synchronized(lock) { readPos = 0; writePos = 0; stored = 0 }
        setState(AppMusicState.PLAYING)
        decoder = Thread({ decodeLoop(path) }, "calbetro-music-decode").apply {
            isDaemon = true
            start()
        }
        pump = Thread({ pumpLoop() }, "calbetro-music-pump").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Only PLAYING can pause; decoding continues until the ring fills.
     */
    fun pause() {
        if (state == AppMusicState.PLAYING) {
            paused = true
            playout?.pause()
            setState(AppMusicState.PAUSED)
        }
    }

    fun resume() {
        if (state == AppMusicState.PAUSED) {
            paused = false
            playout?.play()
            setState(AppMusicState.PLAYING)
        }
    }

    fun stop() {
        // Returns early when already stopped and no decode thread exists.
        if (state == AppMusicState.STOPPED && decoder == null) return
        stopRequested.set(true)
        paused = false
        // The old threads are joined, so none of them runs on once play() clears stopRequested.
        decoder?.let { it.interrupt(); if (it !== Thread.currentThread()) it.join() }
        decoder = null
        pump?.let { it.interrupt(); if (it !== Thread.currentThread()) it.join() }
        pump = null
        // notifyAll wakes a decoder blocked in put() so it sees stopRequested and exits.
        synchronized(lock) { readPos = 0; writePos = 0; stored = 0; lock.notifyAll() }
        releasePlayout()
        positionMs.set(0)
        setState(AppMusicState.STOPPED)
    }

    /**
     * Negative values clamp to 0. Buffered audio is discarded so the old position is not heard;
     * the decoder applies the seek on its next loop pass.
     */
    fun seek(ms: Int) {
        seekToMs.set(maxOf(0, ms).toLong())
        synchronized(lock) { readPos = 0; writePos = 0; stored = 0; lock.notifyAll() }
    }

    // region WebRTC callback (live capture thread)

    override fun onBufferRequest(
        originalBuffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long,
    ): BufferResponse? {
        lastCallbackNs.set(System.nanoTime())

        // Format changed → drop queued frames.
        if (targetRate != sampleRate || targetChannels != channelCount) {
            // Queued samples are in the old format, so they are dropped, and the speaker track is
            // released to be rebuilt at the new format on the next write.
            targetRate = sampleRate
            targetChannels = channelCount
            synchronized(lock) { readPos = 0; writePos = 0; stored = 0 }
            releasePlayout()
        }
        formatKnown.set(true)

        // micMuted / recordingVolume scale the mic's own frame in place.
        val micGain = if (micMuted) 0 else recordingVolume
        // The mic frame is scaled even when no music is playing.
        if (micGain != 100 && bytesRead > 0) {
            scaleInPlace(originalBuffer, bytesRead, micGain / 100f)
        }
        // Returning null leaves the (possibly scaled) mic frame as the only audio.
        if (state != AppMusicState.PLAYING) return null

        // Assumes 16-bit PCM: one short per sample across all channels, e.g. 10 ms of 48 kHz
        // stereo is 1920 bytes, which gives 960 shorts.
        val samples = bytesRead / 2
        if (samples <= 0) return null

        val music = ShortArray(samples)
        val got = take(music)
        // Zero when paused or the ring is empty.
        if (got == 0) return null

        // Speaker gets the music at playoutVolume; the capture mix gets it at
        // publishVolume.
        writePlayout(music, got)

        // When fewer samples were available, the tail is zero-filled so the response matches the
        // mic frame length.
        val pub = publishVolume / 100f
        val buf = ByteBuffer.allocateDirect(samples * 2).order(ByteOrder.nativeOrder())
        for (i in 0 until samples) {
            buf.putShort(if (i < got) clip(music[i] * pub) else 0)
        }
        // flip sets the limit to the written length and rewinds to 0 for the reader.
        buf.flip()

        // Position advances only by samples actually taken, not by padding.
        advancePosition(got)
        return BufferResponse(buf, captureTimeNs)
    }

    // endregion

    private fun decodeLoop(path: String) {
        // Loop count is read once when the thread starts.
        var loopLeft = loops.get()
        try {
            while (!stopRequested.get() && loopLeft > 0) {
                decodeOnce(path)
                if (stopRequested.get()) return
                // Finite counts decrement once per pass, e.g. 2 gives two full passes; endless
                // stays at MAX_VALUE.
                if (loopLeft != Int.MAX_VALUE) loopLeft--
                // The previous pass's tail is still buffered, so the position goes back by one pass
                // and stays negative until that tail is heard; getPosition reports it in the pass.
                if (loopLeft > 0) positionMs.addAndGet(-durationMs.get())
            }
            // Drain, then stop.
            while (!stopRequested.get()) {
                // Polls every 20 ms until the consumers empty the ring, so the tail of the track
                // is heard before finishing.
                val s = synchronized(lock) { stored }
                // A seek after decoding ended emptied the ring; decoding resumes from there.
                if (seekToMs.get() >= 0) { decodeOnce(path); continue }
                if (s <= 0) break
                Thread.sleep(20)
            }
            // Finishing is reported only when the end was reached naturally, not after stop().
            if (!stopRequested.get()) {
                // Ends the pump thread too.
                stopRequested.set(true)
                releasePlayout()
                setState(AppMusicState.STOPPED)
                listener.onMusicFinished()
            }
        } catch (e: InterruptedException) {
            // stopped
        } catch (t: Throwable) {
            // Any other failure, such as a file with no audio track, ends in STOPPED followed by
            // onMusicError.
            setState(AppMusicState.STOPPED)
            listener.onMusicError(t)
        }
    }

    /**
     * One pass through the file; the codec and extractor are released in finally on success, stop
     * or error.
     */
    private fun decodeOnce(path: String) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(path)
            // The first track whose MIME type starts with audio/ is used.
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("No audio track in $path")
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                // KEY_DURATION is in microseconds; dividing by 1000 gives milliseconds.
                durationMs.set(format.getLong(MediaFormat.KEY_DURATION) / 1000)
            }
            codec = MediaCodec.createDecoderByType(mime).apply {
                configure(format, null, null, 0)
                start()
            }
            // Container values, replaced if the codec reports a different output format.
            var srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var srcCh = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false

            while (!outputDone && !stopRequested.get()) {
                // Seek request: reposition the extractor and flush the codec.
                val seek = seekToMs.getAndSet(-1)
                // Seeks to a nearby sync sample, so output may resume slightly off the requested
                // time. The flush drops queued buffers, and inputDone is reset so input restarts
                // even after end of stream.
                if (seek >= 0) {
                    extractor.seekTo(seek * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                    codec.flush()
                    positionMs.set(seek)
                    inputDone = false
                }
                if (!inputDone) {
                    // 10 ms timeouts (in microseconds) keep the loop responsive to seek and stop
                    // requests.
                    val inIdx = codec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val inBuf = codec.getInputBuffer(inIdx)!!
                        val size = extractor.readSampleData(inBuf, 0)
                        // A negative size means no more samples, so an empty end-of-stream buffer
                        // is queued.
                        if (size < 0) {
                            codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIdx = codec.dequeueOutputBuffer(info, 10_000)
                // The decoded format can differ from the container's; later conversions use the
                // updated values.
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = codec.outputFormat
                    srcRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    srcCh = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIdx >= 0) {
                    val outBuf = codec.getOutputBuffer(outIdx)!!
                    if (info.size > 0) {
                        // Wait (briefly) for the target format discovered by the callback.
                        var waited = 0
                        // Waits up to 500 ms for the first callback; if none arrives, conversion
                        // uses the defaults of 48000 Hz mono.
                        while (!formatKnown.get() && waited < 500 && !stopRequested.get()) {
                            Thread.sleep(10)
                            waited += 10
                        }
                        // Treats decoder output as 16-bit PCM: info.size/2 shorts read from
                        // info.offset in native order.
                        val pcm = ShortArray(info.size / 2)
                        outBuf.order(ByteOrder.nativeOrder()).position(info.offset)
                        outBuf.asShortBuffer().get(pcm)
                        val converted = convert(pcm, srcRate, srcCh, targetRate, targetChannels)
                        // put() blocks while the ring is full, which paces decoding to
                        // consumption.
                        put(converted)
                    }
                    codec.releaseOutputBuffer(outIdx, false)
                    // The end-of-stream flag on an output buffer ends this pass.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputDone = true
                    }
                }
            }
        } finally {
            runCatching { codec?.stop(); codec?.release() }
            extractor.release()
        }
    }

    /** Linear-interpolation rate conversion + channel map, off the audio thread. */
    private fun convert(src: ShortArray, srcRate: Int, srcCh: Int, dstRate: Int, dstCh: Int): ShortArray {
        // Frames are samples per channel. Example: 960 stereo shorts at 44100 to 48000 give
        // srcFrames 480, dstFrames 480*48000/44100 = 522 after integer division, and a step of
        // about 0.9195.
        val srcFrames = src.size / srcCh
        val dstFrames = if (srcRate == dstRate) srcFrames else (srcFrames.toLong() * dstRate / srcRate).toInt()
        val out = ShortArray(dstFrames * dstCh)
        val step = srcFrames.toDouble() / dstFrames
        for (f in 0 until dstFrames) {
            val pos = f * step
            // Clamping keeps i1 inside the chunk, so the last output frames repeat the last source
            // frame instead of reading past the end.
            val i0 = pos.toInt().coerceAtMost(srcFrames - 1)
            val i1 = (i0 + 1).coerceAtMost(srcFrames - 1)
            // t is the fractional weight between frames i0 and i1.
            val t = (pos - i0).toFloat()
            for (c in 0 until dstCh) {
                // Equal channel counts map one to one, a mono source is copied to every output
                // channel, and any other mismatch averages all source channels into each output
                // channel.
                val sc = when {
                    srcCh == dstCh -> c
                    srcCh == 1 -> 0          // mono → any
                    else -> -1               // otherwise: average all source channels below
                }
                val s0: Float
                val s1: Float
                if (sc >= 0) {
                    s0 = src[i0 * srcCh + sc].toFloat()
                    s1 = src[i1 * srcCh + sc].toFloat()
                } else {
                    s0 = avg(src, i0 * srcCh, srcCh)
                    s1 = avg(src, i1 * srcCh, srcCh)
                }
                out[f * dstCh + c] = clip(s0 + (s1 - s0) * t)
            }
        }
        return out
    }

    /**
     * Mean of n interleaved values starting at off, i.e. one frame's channels.
     */
    private fun avg(s: ShortArray, off: Int, n: Int): Float {
        var sum = 0f
        for (i in 0 until n) sum += s[off + i]
        return sum / n
    }

    /**
     * Copies data in chunks, each time writing as much as currently fits, until everything is
     * written or stop is requested.
     */
    private fun put(data: ShortArray) {
        var offset = 0
        while (offset < data.size && !stopRequested.get()) {
            synchronized(lock) {
                // Backpressure: wait while nearly full.
                while (stored >= ring.size - 1 && !stopRequested.get()) {
                    lock.wait(20)
                }
                val free = ring.size - stored
                val n = minOf(free, data.size - offset)
                for (i in 0 until n) {
                    ring[writePos] = data[offset + i]
                    writePos = (writePos + 1) % ring.size
                }
                stored += n
                offset += n
                // Wakes anything waiting on the lock after new data arrives.
                lock.notifyAll()
            }
        }
    }

    /**
     * Returns the number of shorts copied, at most dst.size; the rest of dst is left as it was.
     */
    private fun take(dst: ShortArray): Int {
        synchronized(lock) {
            if (paused) return 0
            val n = minOf(stored, dst.size)
            for (i in 0 until n) {
                dst[i] = ring[readPos]
                readPos = (readPos + 1) % ring.size
            }
            stored -= n
            // Wakes a decoder waiting for space in put().
            lock.notifyAll()
            return n
        }
    }

    /**
     * Lazily builds a streaming speaker track at the current target format and reuses it until
     * releasePlayout(). Any channel count other than 2 gets a mono mask.
     */
    @Synchronized
    private fun ensurePlayout(): AudioTrack? {
        playout?.let { return it }
        // After stop() nothing builds a track again, so a callback racing stop() leaves none behind.
        if (stopRequested.get()) return null
        return runCatching {
            val channelMask = if (targetChannels == 2)
                AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
            val minBuf = AudioTrack.getMinBufferSize(
                targetRate, channelMask, AudioFormat.ENCODING_PCM_16BIT)
            // Buffer is the larger of the platform minimum and 200 ms of audio, e.g. 48000*2*2/5 =
            // 38400 bytes for 48 kHz stereo.
            AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(playoutUsage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(targetRate)
                        .setChannelMask(channelMask)
                        .build()
                )
                .setBufferSizeInBytes(maxOf(minBuf, targetRate * targetChannels * 2 / 5))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
                .also { it.play() }
                .also { playout = it }
        }.getOrElse {
            // Failure is reported and null returned; the next write tries to build the track
            // again.
            listener.onMusicError(it)
            null
        }
    }

    /**
     * Non-blocking write keeps the capture thread from stalling; samples the track cannot accept
     * at that moment are dropped.
     */
    private fun writePlayout(slice: ShortArray, n: Int) {
        val track = ensurePlayout() ?: return
        // Speaker gets the music at playoutVolume; the capture mix gets it at
        // publishVolume, applied in onBufferRequest.
        val vol = playoutVolume / 100f
        val ss = ShortArray(n)
        for (i in 0 until n) ss[i] = clip(slice[i] * vol)
        track.write(ss, 0, n, AudioTrack.WRITE_NON_BLOCKING)
    }

    /**
     * Clearing the field makes the next write rebuild the track.
     */
    @Synchronized
    private fun releasePlayout() {
        playout?.let {
            runCatching {
                it.stop()
                it.release()
            }
        }
        playout = null
    }

    /** When no mic frames are flowing, feed the speaker 10 ms of music at a time. */
    private fun pumpLoop() {
        // 10 ms of interleaved shorts, fixed at thread start, e.g. 48000/100*2 = 960.
        val frame = targetRate / 100 * targetChannels // 10 ms
        try {
            while (!stopRequested.get()) {
                Thread.sleep(10)
                if (state != AppMusicState.PLAYING) continue
                val sinceCallback = System.nanoTime() - lastCallbackNs.get()
                // Steps aside while the capture callback ran within the last 200 ms, so only one
                // consumer drains the ring at a time.
                if (sinceCallback < 200_000_000L) continue // callbacks are flowing
                val music = ShortArray(frame)
                val got = take(music)
                if (got == 0) continue
                writePlayout(music, got)
                advancePosition(got)
            }
        } catch (e: InterruptedException) {
            // stopped
        }
    }

    private fun advancePosition(samples: Int) {
        // Converts shorts to ms: 960 stereo shorts at 48 kHz give 960000/2/48000 = 10. Integer
        // division truncates on each call.
        positionMs.addAndGet(samples * 1000L / targetChannels / targetRate)
    }

    /**
     * Listeners hear only real transitions, not repeated sets of the same state.
     */
    private fun setState(s: AppMusicState) {
        if (state != s) {
            state = s
            listener.onMusicStateChanged(s)
        }
    }

    /** In-place mic gain on interleaved PCM16. */
    private fun scaleInPlace(buf: ByteBuffer, bytes: Int, gain: Float) {
        // duplicate() shares content but has its own position and byte order, and absolute
        // indexing leaves the caller's buffer position and limit untouched.
        val sb = buf.duplicate().order(ByteOrder.nativeOrder())
        val n = bytes / 2
        for (i in 0 until n) {
            val v = sb.getShort(i * 2)
            sb.putShort(i * 2, clip(v * gain))
        }
    }

    /**
     * Clamps to the 16-bit range; the conversion to Int then truncates toward zero.
     */
    private fun clip(v: Float): Short =
        maxOf(Short.MIN_VALUE.toFloat(), minOf(Short.MAX_VALUE.toFloat(), v)).toInt().toShort()
}
