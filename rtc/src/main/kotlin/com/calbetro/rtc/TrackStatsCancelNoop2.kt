/*
 * An object that takes a throwable and does nothing with it.
 */
package com.calbetro.rtc

internal object TrackStatsCancelNoop2 : (Throwable) -> Unit {
    override fun invoke(cause: Throwable) {}
}
