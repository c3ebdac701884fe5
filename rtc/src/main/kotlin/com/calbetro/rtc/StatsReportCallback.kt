/*
 * Bridges a WebRTC stats callback to a coroutine by resuming the waiting continuation with the
 * delivered report.
 */
package com.calbetro.rtc

import kotlinx.coroutines.CancellableContinuation
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

internal class StatsReportCallback(
    private val cont: CancellableContinuation<RTCStatsReport>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // If the coroutine is already cancelled, the report is dropped.
        cont.resume(report, TrackStatsCancelNoop)
    }
}
