package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AuctionResult

/** The auction caches one [IlrdTracker] hands to the next, so revenue still finds its auction. */
internal data class IlrdCarryState(
    val noFillAuctions: Map<AdType, AuctionResult>,
    val postBidFills: Map<AdType, IlrdTracker.PostBidFill>,
)
