/*
 * Message with optional text, data and sender; sentAt defaults to creation time.
 */
package com.calbetro.rtc

import java.util.Date

data class AppMessage(
    val id: String,
    val text: String? = null,
    val data: Map<String, Any?>? = null,
    val from: AppRemoteUser? = null,
    val sentAt: Date = Date(),
)
