package io.cloudx.sdk.internal.ilrd.model

import io.cloudx.sdk.internal.AdType

/**
 * One impression's revenue as a provider reports it. The constructor takes the provider's
 * vocabulary; the properties are the tracker's: the provider's network placement is the third-party
 * placement id, its instance name the network placement, its auction id the network's ad id.
 */
internal class IlrdProviderEvent(
    val timestamp: Long,
    val platform: String,
    val revenue: Number?,
    val currencyCode: String?,
    revenuePrecision: String?,
    val countryCode: String?,
    val networkName: String?,
    val adUnitId: String?,
    networkPlacement: String?,
    adFormat: String?,
    adType: AdType?,
    val creativeId: String?,
    instanceName: String?,
    segmentName: String?,
    auctionId: String?,
    sdkMeasured: Boolean = false,
) {
    val precision: String? = revenuePrecision
    val thirdPartyAdPlacementId: String? = networkPlacement
    val networkPlacement: String? = instanceName
    val rawAdFormat: String? = adFormat
    val adFormat: AdType? = adType
    val userSegment: String? = segmentName
    val id: String? = auctionId

    /** Revenue the app measured elsewhere and reported to the SDK, rather than one a network reported. */
    val isPublisherReported: Boolean = sdkMeasured

    override fun toString(): String =
        "IlrdProviderEvent(platform=$platform, revenue=$revenue, adFormat=$rawAdFormat, adUnitId=$adUnitId, " +
            "networkName=$networkName, publisherReported=$isPublisherReported)"
}
