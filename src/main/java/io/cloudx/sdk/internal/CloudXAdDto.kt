/*
 * Builds and adjusts the ad objects apps receive. BidContext.toCloudXAd prices an ad at its bid
 * with estimated precision. withPlacement and withNativeAd return changed copies through toDto,
 * which reuses a CloudXAdDto as it is and copies any other CloudXAd field by field. The AdType
 * mappers translate internal ad types into public formats and slot sizes.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdSize
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.defaultAdSize
import io.cloudx.sdk.internal.bid.BidContext

/** Revenue an impression realized, as its network reported it. */
internal data class RealizedRevenue(val revenueUsd: Double, val precision: String)

/** The SDK's [CloudXAd]. */
internal data class CloudXAdDto(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val revenuePrecision: String,
    override val mediatorName: String,
    override val mediatorAdUnitId: String?,
    override val nativeAd: CloudXNativeAd?,
    override val adValues: Map<String, String>,
    override val creativeId: String?,
    override val adSize: CloudXAdSize = defaultAdSize(adFormat),
) : CloudXAd

/** The ad a bid stands for, priced at the bid. */
internal fun BidContext.toCloudXAd(cloudXAdFormat: CloudXAdFormat, placement: String? = null): CloudXAd = CloudXAdDto(
    adFormat = cloudXAdFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = bid.networkNameRaw,
    networkPlacement = bid.adapterExtras["placementId"]?.toString(),
    revenue = bid.price,
    revenuePrecision = "estimated",
    mediatorName = "cloudx",
    mediatorAdUnitId = null,
    nativeAd = null,
    adValues = emptyMap(),
    creativeId = bid.creativeId,
)

/**
 * A foreign CloudXAd is copied into a CloudXAdDto carrying its own adSize rather than the format
 * default, so copy can change one field and keep the rest.
 */
private fun CloudXAd.toDto(): CloudXAdDto = this as? CloudXAdDto ?: CloudXAdDto(
    adFormat, adUnitId, placement, networkName, networkPlacement, revenue, revenuePrecision, mediatorName,
    mediatorAdUnitId, nativeAd, adValues, creativeId, adSize,
)

/**
 * Returns a new ad; the receiver is left unchanged, because a data-class copy makes a new object.
 */
internal fun CloudXAd.withPlacement(placement: String?): CloudXAd = toDto().copy(placement = placement)

internal fun CloudXAd.withNativeAd(nativeAd: CloudXNativeAd?): CloudXAd = toDto().copy(nativeAd = nativeAd)

/**
 * Exhaustive over AdType and the inverse of CloudXAdFormat.toAdTypeOrNull, so a new type needs a
 * branch in both.
 */
internal fun AdType.toCloudXAdFormat(): CloudXAdFormat = when (this) {
    AdType.AdView.Banner -> CloudXAdFormat.BANNER
    AdType.AdView.MREC -> CloudXAdFormat.MREC
    AdType.Interstitial -> CloudXAdFormat.INTERSTITIAL
    AdType.AppOpen -> CloudXAdFormat.APP_OPEN
    AdType.Rewarded -> CloudXAdFormat.REWARDED
    AdType.Native -> CloudXAdFormat.NATIVE
}

/** The slot size of a banner-style ad type; the standard banner for any other. */
internal fun AdType.size(): CloudXAdViewSize = if (this == AdType.AdView.MREC) CloudXAdViewSize.MREC else CloudXAdViewSize.standard
