/*
 * Shows either a remote user's video or the engine's local camera track in a renderer that fills
 * this frame, or registers the view with the engine so it can be told when that track appears.
 * attach and attachLocal drop any earlier wait and local registration, then bind the track if it
 * exists or add the view to engine.trackWaiters. The engine calls back through trackArrived,
 * localTrackArrived or refreshLocal. The renderer is initialised through the engine before its
 * first track, and release resets that so a later attach initialises it again.
 */
package com.calbetro.rtc

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack

/** A view that renders a video track. */
class AppVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val renderer = TextureViewRenderer(context)
    private var attachedTrack: VideoTrack? = null
    /**
     * Set only after engine.initRenderer; release clears it so the next track re-initialises the
     * renderer.
     */
    private var initialised = false
    private var waitingFor: AppRemoteUser? = null   // remote (subscriber) waiter
    private var waitingLocal: AppEngine? = null     // local (publisher) waiter
    /**
     * Engine whose trackWaiters holds this view, whether the wait is remote or local, so clearWait
     * knows where to unregister.
     */
    private var waitingEngine: AppEngine? = null
    private var localEngine: AppEngine? = null      // engine we follow local from

    init {
        addView(
            renderer,
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    /** Attach (or wait for) a remote participant's video. */
    fun attach(engine: AppEngine, user: AppRemoteUser) {
        clearWait()
        clearLocal()
        val track = user.videoTrack
        if (track != null) {
            attach(engine, track)
            return
        }
        waitingFor = user
        waitingEngine = engine
        engine.trackWaiters.add(this)
        // Drops any track still shown from an earlier attach, so the view stays blank while
        // waiting.
        detach()
    }

    /** Attach (or wait for) the local camera preview. */
    fun attachLocal(engine: AppEngine) {
        clearWait()
        clearLocal()
        localEngine = engine
        // Registered even when a track already exists, so later local track changes reach
        // refreshLocal.
        engine.localViews.add(this)
        val track = engine.localVideoTrack
        if (track != null) {
            attach(engine, track)
            return
        }
        waitingLocal = engine
        waitingEngine = engine
        engine.trackWaiters.add(this)
        detach()
    }

    internal fun trackArrived(engine: AppEngine, user: AppRemoteUser) {
        // Matches by uid, not by object identity; the public attach then calls clearWait, which
        // removes this view from trackWaiters.
        if (waitingFor?.uid == user.uid) attach(engine, user)
    }

    internal fun localTrackArrived(engine: AppEngine) {
        if (waitingLocal === engine || localEngine === engine) refreshLocal(engine)
    }

    /** Re-read engine.localVideoTrack and re-attach if it changed. */
    internal fun refreshLocal(engine: AppEngine) {
        if (localEngine !== engine) return
        val track = engine.localVideoTrack
        if (track == null) {
            detach()
            return
        }
        // An unchanged track needs no work; a new one replaces the old through attach's detach.
        if (track !== attachedTrack) attach(engine, track)
    }

    private fun clearWait() {
        waitingEngine?.trackWaiters?.remove(this)
        waitingFor = null
        waitingLocal = null
        waitingEngine = null
    }

    private fun clearLocal() {
        localEngine?.localViews?.remove(this)
        localEngine = null
    }

    private fun attach(engine: AppEngine, track: VideoTrack?) {
        // Re-attaching the current track returns early, so the renderer is never added to it
        // twice.
        if (track === attachedTrack) return
        detach()   // abandon old track before switching renderer targets
        if (track == null) return
        if (!initialised) {
            engine.initRenderer(renderer)
            initialised = true
        }
        track.addRenderer(renderer)
        attachedTrack = track
    }

    fun detach() {
        attachedTrack?.removeRenderer(renderer)
        attachedTrack = null
    }

    fun isRendering(): Boolean = attachedTrack != null

    fun release() {
        clearWait()
        clearLocal()
        detach()
        renderer.release()
        initialised = false
    }

    override fun onDetachedFromWindow() {
        clearWait()
        clearLocal()
        detach()
        super.onDetachedFromWindow()
    }
}
