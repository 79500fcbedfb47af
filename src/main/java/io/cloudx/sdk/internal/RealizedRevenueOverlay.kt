package io.cloudx.sdk.internal

import android.os.Bundle
import io.cloudx.sdk.CloudXAd

/** Maps the bundle's `precisionType` code to a precision token. */
internal fun Bundle.toPrecisionToken(): String = when (getInt("precisionType", 0)) {
    // An absent key reads as 0 and, like any unlisted code, maps to "undefined".
    3 -> "exact"
    2 -> "publisher_defined"
    1 -> "estimated"
    else -> "undefined"
}

private const val MICROS_PER_USD = 1e6

/**
 * AdValue bundle -> [RealizedRevenue]. Returns null when the payload isn't a finite,
 * non-negative USD amount.
 */
internal fun Bundle?.toRealizedRevenue(): RealizedRevenue? {
    if (this == null) return null
    val currency = getString("currencyCode")
    // A missing or blank currency is taken as USD. Any other code, compared case-insensitively,
    // rejects the payload.
    if (!currency.isNullOrBlank() && !currency.equals("USD", ignoreCase = true)) return null
    // Accepts any boxed Number (Int, Long or Double). A missing or non-numeric value gives null.
    val micros = (get("valueMicros") as? Number)?.toDouble() ?: return null
    // Example: 1_500_000 micros -> 1.5 USD.
    val usd = micros / MICROS_PER_USD
    // Rejects NaN, infinities and negative amounts.
    if (!usd.isFinite() || usd < 0.0) return null
    return RealizedRevenue(revenueUsd = usd, precision = toPrecisionToken())
}

/** Copies this ad with realized revenue + precision applied; returned unchanged when [realized] is null. */
internal fun CloudXAd.withRealizedRevenue(realized: RealizedRevenue?): CloudXAd {
    if (realized == null) return this
    return CloudXAdDto(
        adFormat,
        adUnitId,
        placement,
        networkName,
        networkPlacement,
        realized.revenueUsd,
        realized.precision,
        mediatorName,
        mediatorAdUnitId,
        nativeAd,
        adValues,
        creativeId,
        adSize,
    )
}
