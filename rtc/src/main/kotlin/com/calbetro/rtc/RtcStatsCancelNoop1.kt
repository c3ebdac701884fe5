/*
 * A shared function object that takes a cancellation cause and ignores it.
 */
package com.calbetro.rtc

internal object RtcStatsCancelNoop1 : (Throwable) -> Unit { override fun invoke(cause: Throwable) {} }
