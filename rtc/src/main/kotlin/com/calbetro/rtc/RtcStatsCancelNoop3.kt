/*
 * A shared function object that takes a cancellation cause and ignores it.
 */
package com.calbetro.rtc

internal object RtcStatsCancelNoop3 : (Throwable) -> Unit { override fun invoke(cause: Throwable) {} }
