package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType

/** The outcome of one auction, as the loaders publish it for revenue attribution. */
internal data class AuctionResult(
    val adType: AdType,
    val auctionId: String,
    val adUnitId: String,
    val auctionPayload: String,
    val configPayload: String?,
    val orchestrationId: String?,
    val filled: Boolean,
    val postBid: Boolean,
)
