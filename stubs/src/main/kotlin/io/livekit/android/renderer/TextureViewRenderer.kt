// Stand-in for the LiveKit Android SDK's TextureViewRenderer (see README.md): a TextureView that
// takes frames once initialised. It draws nothing; it keeps the size of the last frame it took.
package io.livekit.android.renderer

import android.content.Context
import android.view.TextureView
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class TextureViewRenderer(context: Context) : TextureView(context), VideoSink {
    @Volatile private var initialised = false
    @Volatile var framesRendered = 0L
        private set
    @Volatile var frameWidth = 0
        private set
    @Volatile var frameHeight = 0
        private set

    fun init() {
        initialised = true
    }

    fun release() {
        initialised = false
    }

    override fun onFrame(frame: VideoFrame) {
        if (!initialised) return
        frameWidth = frame.buffer.width
        frameHeight = frame.buffer.height
        framesRendered++
    }
}
