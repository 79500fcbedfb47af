/*
 * Pairs an advertising ID with whether limit-ad-tracking is enabled.
 */
package io.cloudx.sdk.internal.advertisingid

data class AdvertisingIdData(
    val advertisingId: String,
    val isLimitAdTrackingEnabled: Boolean
)
