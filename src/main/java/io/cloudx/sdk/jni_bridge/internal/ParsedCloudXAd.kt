/*
 * An immutable CloudXAd built from constructor values; ArbiterBidJsonParser fills it from each
 * CLOUDX bid entry.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat

internal class ParsedCloudXAd(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val adValues: Map<String, String>,
) : CloudXAd
