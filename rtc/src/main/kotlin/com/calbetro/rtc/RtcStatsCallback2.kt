/*
 * Resumes a suspended coroutine with the report that the WebRTC stats collector delivers.
 */
package com.calbetro.rtc

import kotlinx.coroutines.CancellableContinuation

import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

internal class RtcStatsCallback2(
    private val cont: CancellableContinuation<RTCStatsReport>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // If the coroutine was already cancelled, the no-op handler receives the cause and the
        // report is dropped.
        cont.resume(report, RtcStatsCancelNoop2)
    }
}
