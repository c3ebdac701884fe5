/*
 * A cancellation handler that ignores its throwable, used when resuming stats continuations.
 */
package com.calbetro.rtc

// No-op cancellation handler for delivered stats reports.
internal object TrackStatsCancelNoop : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {
    }
}
