package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext

internal fun buildRendererTelemetryContext(
    bid: Bid,
    auctionId: String,
    adFormat: String,
    auctionTelemetryPayload: String,
): RendererTelemetryContext {
    return RendererTelemetryContext(
        auctionId = auctionId,
        impressionId = bid.id,
        cloudxCreativeId = bid.creativeId,
        creativeType = bid.creativeType?.name?.lowercase(),
        adFormat = adFormat,
        networkName = bid.networkNameRaw,
        marketingName = bid.adomain?.firstOrNull(),
        admHash = RendererTelemetryContext.admHashFromAdm(bid.adm),
        sdkVersion = "4.10.0",
        auctionTelemetryPayload = auctionTelemetryPayload,
        extensions = bid.bidPayload,
    )
}
