/*
 * Describes one ad's metadata; implementers must supply unit id, placement, format, network name,
 * network placement and revenue, while every other member has a default getter they can override.
 */
package io.cloudx.sdk

/**
 * Minimal ad metadata.
 */
interface CloudXAd {
    val adUnitId: String
    val placement: String?
    val adFormat: CloudXAdFormat
    /**
     * Recomputed from adFormat on each read unless overridden.
     */
    val adSize: CloudXAdSize
        get() = defaultAdSize(adFormat)
    val networkName: String
    val networkPlacement: String?
    val mediatorName: String
        get() = "cloudx"
    val mediatorAdUnitId: String?
        get() = null
    val revenue: Double
    val revenuePrecision: String
        get() = "estimated"
    val creativeId: String?
        get() = null

    val nativeAd: CloudXNativeAd?
        get() = null

    val adValues: Map<String, String>
        get() = emptyMap()
}
