package com.calbetro.rtc

/**
 * Runs a suspend block and reports any throwable to the engine's handler instead of rethrowing it.
 */
internal class LaunchSafelyBlock(
    private val block: suspend () -> Unit,
    private val engine: AppEngine,
) {
    suspend fun run() {
        try {
            // If no event handler is set, the failure is dropped silently.
            block()
        } catch (t: Throwable) {
            engine.eventHandler?.onError(t)
        }
    }
}
