package io.cloudx.sdk.internal.ads

/**
 * Per-load parameters for [AdWrapper.load].
 *
 * @property floorRevenuePerImpressionUsd
 *  Floor revenue per impression in USD, or `null` when there is none.
 */
internal data class AdWrapperLoadParams(val floorRevenuePerImpressionUsd: Double? = null)
