/*
 * Builds the telemetry context for a renderer from a winning bid plus auction-level values; most
 * fields are copied from the bid as they are, and a few are normalized first.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext

internal fun buildRendererTelemetryContext(
    bid: Bid,
    auctionId: String,
    adType: String,
    auctionPayload: String,
): RendererTelemetryContext {
    // creativeType becomes the lowercased name, or null when the bid has none. marketingName takes
    // only the first advertiser domain and is null for a null or empty list. sdkVersion is a fixed
    // string.
    return RendererTelemetryContext(
        auctionId = auctionId,
        impressionId = bid.id,
        cloudxCreativeId = bid.creativeId,
        creativeType = bid.creativeType?.name?.lowercase(),
        adFormat = adType,
        networkName = bid.networkNameRaw,
        marketingName = bid.adomain?.firstOrNull(),
        admHash = RendererTelemetryContext.admHashFromAdm(bid.adm),
        sdkVersion = "4.10.0",
        auctionTelemetryPayload = auctionPayload,
        extensions = bid.bidPayload,
    )
}
