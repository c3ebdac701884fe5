/*
 * Wraps a no-argument block and runs it when run is called.
 */
package com.calbetro.rtc

internal class OnMainBlock(
    private val block: () -> Unit,
) {
    fun run() {
        block()
    }
}
