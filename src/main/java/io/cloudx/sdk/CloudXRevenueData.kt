/*
 * Describes revenue that the app measured through another platform, so it can be handed to
 * CloudX.reportRevenueData. Platform, revenue and ad format are fixed when builder() makes the
 * builder. The other fields start null, are filled by chained setters, and are then copied by
 * build() into an object whose properties are all read-only. Platforms compare by name, which lets
 * a custom one match a predefined constant.
 */
package io.cloudx.sdk

/**
 * A separate type from CloudXArbiterPrecision with the same entries; a builder whose precision is
 * never set keeps it null, not UNDEFINED.
 */
enum class CloudXRevenuePrecision {
    UNDEFINED,
    ESTIMATED,
    EXACT,
    PUBLISHER_DEFINED,
}

/** The platform that measured an impression's revenue: a known one, or [custom] by name. */
class CloudXRevenuePlatform private constructor(val name: String) {
    /**
     * Equality uses the exact, case-sensitive name: custom("GAM") equals GAM, but custom("gam")
     * does not.
     */
    override fun equals(other: Any?): Boolean = other is CloudXRevenuePlatform && other.name == name
    override fun hashCode(): Int = name.hashCode()
    override fun toString(): String = name

    companion object {
        @JvmField val ADMOB = CloudXRevenuePlatform("AdMob")
        @JvmField val GAM = CloudXRevenuePlatform("GAM")
        @JvmField val INMOBI = CloudXRevenuePlatform("InMobi")
        @JvmField val TOPON = CloudXRevenuePlatform("TopOn")

        /**
         * Trims the name first, so custom(" TopOn ") gets the name TopOn and equals TOPON.
         */
        @JvmStatic
        fun custom(name: String): CloudXRevenuePlatform = CloudXRevenuePlatform(name.trim())
    }
}

/** Revenue of one impression that the app measured through another platform and reports to the SDK. */
class CloudXRevenueData private constructor(
    val platform: CloudXRevenuePlatform,
    val revenue: Double,
    val adFormat: String,
    val currencyCode: String?,
    val precision: CloudXRevenuePrecision?,
    val networkName: String?,
    val adUnitId: String?,
    val thirdPartyAdPlacementId: String?,
    val creativeId: String?,
    val networkPlacement: String?,
    val countryCode: String?,
    val userSegment: String?,
) {
    /**
     * The constructor is internal, so code outside the module gets a builder only through
     * builder().
     */
    class Builder internal constructor(
        private val platform: CloudXRevenuePlatform,
        private val revenue: Double,
        private val adFormat: String,
    ) {
        private var currencyCode: String? = null
        private var precision: CloudXRevenuePrecision? = null
        private var networkName: String? = null
        private var adUnitId: String? = null
        private var thirdPartyAdPlacementId: String? = null
        private var creativeId: String? = null
        private var networkPlacement: String? = null
        private var countryCode: String? = null
        private var userSegment: String? = null

        /**
         * Each setter returns this builder through apply; a later call replaces the earlier value,
         * and passing null clears it.
         */
        fun currencyCode(value: String?) = apply { currencyCode = value }
        fun precision(value: CloudXRevenuePrecision?) = apply { precision = value }
        fun networkName(value: String?) = apply { networkName = value }
        fun adUnitId(value: String?) = apply { adUnitId = value }
        fun thirdPartyAdPlacementId(value: String?) = apply { thirdPartyAdPlacementId = value }
        fun creativeId(value: String?) = apply { creativeId = value }
        fun networkPlacement(value: String?) = apply { networkPlacement = value }
        fun countryCode(value: String?) = apply { countryCode = value }
        fun userSegment(value: String?) = apply { userSegment = value }

        /**
         * Copies the current values, so the builder can be changed and built again without
         * touching objects it has already built.
         */
        fun build(): CloudXRevenueData = CloudXRevenueData(
            platform, revenue, adFormat, currencyCode, precision, networkName, adUnitId,
            thirdPartyAdPlacementId, creativeId, networkPlacement, countryCode, userSegment,
        )
    }

    companion object {
        @JvmStatic
        fun builder(platform: CloudXRevenuePlatform, revenue: Double, adFormat: String): Builder =
            Builder(platform, revenue, adFormat)
    }
}
