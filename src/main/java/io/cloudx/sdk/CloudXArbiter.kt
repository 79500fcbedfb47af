package io.cloudx.sdk

import java.util.UUID

enum class CloudXArbiterPlatform {
    NONE,
    CLOUDX,
    ADMOB,
    GAM,
    CUSTOM,
    LEVELPLAY,
    PUBMATIC,
}

enum class CloudXArbiterPrecision {
    UNDEFINED,
    ESTIMATED,
    EXACT,
    PUBLISHER_DEFINED;

    companion object {
        /** Matches a name ignoring case; anything else is [UNDEFINED]. */
        @JvmStatic
        fun of(value: String): CloudXArbiterPrecision =
            entries.firstOrNull { it.name.equals(value.trim(), ignoreCase = true) } ?: UNDEFINED
    }
}

/**
 * One contender in an arbitration: the ad of a platform with what one impression of it earns, in
 * USD. A bid whose revenue is unknown ([revenuePerImpressionUsd] null) counts as earning nothing.
 */
class CloudXArbiterBid private constructor(
    val platform: CloudXArbiterPlatform,
    val platformName: String,
    val networkName: String?,
    val revenuePerImpressionUsd: Double?,
    val precision: String?,
    val extras: Map<String, String>,
    val ad: CloudXAd? = null,
) {
    val id: String = UUID.randomUUID().toString()

    companion object {
        @JvmStatic
        fun cloudX(ad: CloudXAd): CloudXArbiterBid = CloudXArbiterBid(
            CloudXArbiterPlatform.CLOUDX, "CloudX", ad.networkName, ad.revenue, ad.revenuePrecision, ad.adValues, ad,
        )

        @JvmStatic
        fun adMob(adUnitId: String, networkName: String, manualRevenuePerImpressionUSD: Double?, extras: Map<String, String>) =
            google(CloudXArbiterPlatform.ADMOB, "AdMob", adUnitId, networkName, manualRevenuePerImpressionUSD, extras)

        @JvmStatic
        fun gam(adUnitId: String, networkName: String, manualRevenuePerImpressionUSD: Double?, extras: Map<String, String>) =
            google(CloudXArbiterPlatform.GAM, "GAM", adUnitId, networkName, manualRevenuePerImpressionUSD, extras)

        /** A Google ad unit's bid: the revenue is what the app states, if anything; the unit goes in the extras. */
        private fun google(
            platform: CloudXArbiterPlatform,
            platformName: String,
            adUnitId: String,
            networkName: String,
            revenue: Double?,
            extras: Map<String, String>,
        ) = CloudXArbiterBid(platform, platformName, networkName, revenue, null, extras + ("adUnitId" to adUnitId))

        @JvmStatic
        fun custom(
            platformName: String,
            networkName: String,
            revenuePerImpressionUSD: Double,
            precision: CloudXArbiterPrecision,
            extras: Map<String, String>,
        ): CloudXArbiterBid = CloudXArbiterBid(
            CloudXArbiterPlatform.CUSTOM, platformName, networkName, revenuePerImpressionUSD, precision.name, extras,
        )

        @JvmStatic
        fun levelPlay(
            networkName: String,
            revenue: Double,
            precision: String,
            extras: Map<String, String>,
        ): CloudXArbiterBid = CloudXArbiterBid(
            CloudXArbiterPlatform.LEVELPLAY, "LevelPlay", networkName, revenue, precision, extras,
        )

        /** PubMatic bids carry a CPM [price]; one impression earns a thousandth of it. */
        @JvmStatic
        fun pubmatic(
            price: Double,
            partnerName: String?,
            extras: Map<String, String>,
        ): CloudXArbiterBid = CloudXArbiterBid(
            CloudXArbiterPlatform.PUBMATIC, "PubMatic", partnerName, price / 1000.0, null, extras,
        )
    }
}

class CloudXArbiterConfiguration private constructor(val bids: List<CloudXArbiterBid>) {
    class Builder internal constructor(private val bids: List<CloudXArbiterBid>) {
        fun build(): CloudXArbiterConfiguration = CloudXArbiterConfiguration(bids.toList())
    }

    companion object {
        @JvmStatic
        fun builder(bids: List<CloudXArbiterBid>): Builder = Builder(bids)
    }
}

/** The winner of an arbitration ([bidId] is its bid's id), or no winner with [CloudXArbiterPlatform.NONE]. */
interface CloudXArbiterResult {
    val bidId: String?
    val id: String
    val platform: CloudXArbiterPlatform
    val platformName: String
    val extras: Map<String, String>
}

interface CloudXArbiterListener {
    fun onCompleted(result: CloudXArbiterResult)
}
