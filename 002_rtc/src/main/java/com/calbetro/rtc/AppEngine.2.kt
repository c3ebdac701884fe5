package com.calbetro.rtc

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

private const val MESSAGE_TYPE = "calbetro.message"
private const val GIFT_TYPE = "calbetro.gift"

private val messageCounter = AtomicLong(0)

/**
 * Ids combine the clock with a process-wide counter, both in base 36, so two ids made in the same
 * millisecond still differ.
 */
internal fun newMessageId(): String =
    "m_${System.currentTimeMillis().toString(36)}_${messageCounter.incrementAndGet().toString(36)}"

internal fun isoInstant(date: Date): String {
    // A new formatter per call, since SimpleDateFormat is not thread-safe; output is always UTC
    // with millisecond precision.
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(date)
}

/**
 * Missing id gets a fresh one; text is null only when the key is absent; timestamp is local
 * receipt time.
 */
internal fun parseMessage(frame: JSONObject, from: AppRemoteUser): AppMessage {
    val data = frame.optJSONObject("data")
    return AppMessage(
        id = frame.optString("id").ifEmpty { newMessageId() },
        text = if (frame.has("text")) frame.optString("text") else null,
        data = data?.keys()?.asSequence()?.associateWith { data.opt(it) },
        from = from,
        timestamp = Date(),
    )
}
