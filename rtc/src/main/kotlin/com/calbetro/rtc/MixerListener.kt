/*
 * Passes each music mixer callback to the engine's event handler inside engine.onMain; when music
 * finishes, afterMusicEnded runs before the handler hears of it.
 */
package com.calbetro.rtc

class MixerListener internal constructor(private val engine: AppEngine) : MusicMixer.Listener {
    override fun onMusicStateChanged(state: AppMusicState) = engine.onMain { engine.eventHandler?.onMusicStateChanged(state) }
    override fun onMusicFinished() = engine.onMain {
        // Runs even when no event handler is set.
        engine.afterMusicEnded()
        engine.eventHandler?.onMusicFinished()
    }
    override fun onMusicError(error: Throwable) = engine.onMain { engine.eventHandler?.onError(error) }
}
