package com.calbetro.rtc

import kotlinx.coroutines.CancellationException

/**
 * Runs a suspend block and reports any throwable to the engine's handler instead of rethrowing it;
 * a cancellation is rethrown, so the cancelled coroutine ends.
 */
internal class LaunchSafelyBlock(
    private val block: suspend () -> Unit,
    private val engine: AppEngine,
) {
    suspend fun run() {
        try {
            // If no event handler is set, the failure is dropped silently.
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            engine.eventHandler?.onError(t)
        }
    }
}
