package com.calbetro.rtc

import org.json.JSONObject

/** A virtual gift event parsed from a room-data envelope. */
data class AppGiftEvent(
    /** Transaction id. */
    val txId: String,
    /** Catalog id of the gift. */
    val giftId: String,
    val giftName: String,
    /** Gift icon URL. */
    val imageUrl: String,
    /** Price in coins; 0 when absent. */
    val coinPrice: Int,
    val sender: String,
    val receiver: String,
    /** Defaults to 1 when absent. */
    val quantity: Int
) {
    /**
     * The catch covers every parse failure, so callers never see an exception.
     */
    companion object {
        /** Parse a gift envelope from a raw payload; null if not a gift or malformed. */
        @JvmStatic
        fun tryParse(data: ByteArray): AppGiftEvent? = try {
            val json = JSONObject(String(data, Charsets.UTF_8))
            // Any other or missing type yields null, so non-gift room data passes through without
            // throwing.
            if (json.optString("type") != GIFT_TYPE) null else {
                // Missing required fields or invalid JSON or UTF-8 throw and are caught below,
                // returning null; only price and quantity have defaults.
                val gift = json.getJSONObject("gift")
                AppGiftEvent(
                    txId = json.getString("txId"),
                    giftId = gift.getString("id"),
                    giftName = gift.getString("name"),
                    imageUrl = gift.getString("imageUrl"),
                    coinPrice = gift.optInt("coinPrice", 0),
                    sender = json.getString("sender"),
                    receiver = json.getString("receiver"),
                    quantity = json.optInt("quantity", 1)
                )
            }
        } catch (e: Exception) { null }
    }
}
