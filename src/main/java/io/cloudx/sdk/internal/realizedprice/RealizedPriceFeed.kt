package io.cloudx.sdk.internal.realizedprice

/** Told of the revenue that an impression realized, as its network reported it. */
internal fun interface RealizedPriceFeed {
    fun onRealizedPrice(adUnitId: String, networkName: String, revenueUsd: Double)
}
