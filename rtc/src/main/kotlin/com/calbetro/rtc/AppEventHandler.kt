package com.calbetro.rtc

/**
 * Receive engine events by subclassing and overriding only what you need.
 */
abstract class AppEventHandler {
    /**
     * Every callback defaults to a no-op, so adding one here never breaks existing subclasses.
     */
    open fun onJoined(localUid: String) {}
    open fun onUserJoined(user: AppRemoteUser) {}
    open fun onUserLeft(user: AppRemoteUser) {}
    open fun onTrackSubscribed(user: AppRemoteUser) {}
    /**
     * The reason may be null when none is given.
     */
    open fun onDisconnected(reason: String?) {}

    /** Text chat message. */
    open fun onMessage(message: AppMessage) {}

    /** Current audience snapshot. */
    open fun onAudienceChanged(audience: List<AppRemoteUser>) {}

    /** Raw room data. */
    open fun onDataReceived(data: ByteArray, from: AppRemoteUser?) {}

    /** A virtual gift received in the room. Optional. */
    open fun onGiftReceived(gift: AppGiftEvent) {}

    /** Active-speaker snapshot. */
    open fun onActiveSpeakersChanged(uids: List<String>) {}
    /**
     * Errors are delivered here rather than thrown to the caller.
     */
    open fun onError(error: Throwable) {}

    open fun onReconnecting() {}
    open fun onReconnected() {}
    open fun onRoleChanged(role: AppRole) {}
    open fun onSpeakerLevels(speakers: List<AppSpeaker>) {}
    /**
     * Quality is reported per user id, so one callback covers the local and each remote user
     * separately.
     */
    open fun onNetworkQuality(uid: String, quality: AppNetworkQuality) {}
    open fun onStats(stats: AppStats) {}

    /**
     * Reports the user's current video and audio flags together, not just the one that changed.
     */
    open fun onUserMediaChanged(user: AppRemoteUser, video: Boolean, audio: Boolean) {}
    open fun onMusicStateChanged(state: AppMusicState) {}
    open fun onMusicFinished() {}
    open fun onLocalVideoChanged() {}

    // Optional: handlers that don't override these get no-ops.

    /** First video frame from a remote user; [elapsedMs] is the elapsed time in milliseconds. */
    open fun onFirstRemoteVideoFrame(uid: String, elapsedMs: Long) {}

    /** A connection stage completed; `uid` may be null. */
    open fun onConnectionStage(stage: AppConnectionStage, uid: String?, elapsedMs: Long) {}

    /** Remote inbound stats snapshot. */
    open fun onRemoteStats(stats: List<AppRemoteStats>) {}
}
