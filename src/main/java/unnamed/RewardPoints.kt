package unnamed

import co.gartelor.sdk.api.GartelorMoney

/**
 * Reward points amount with its value in player currency and in USD.
 *
 * @param coins points amount
 * @param inPlayerCurrency how much the points are worth in player currency
 * @param inUsd how much the points are worth in USD
 */
data class RewardPoints(
    val coins: Long,
    val inPlayerCurrency: GartelorMoney,
    val inUsd: GartelorMoney,
) {
    /**
     * Overrides the data-class default, so the printed label reads RewardPointsWire instead of
     * RewardPoints.
     */
    override fun toString(): String {
        return "RewardPointsWire(coins=" + coins + ", inPlayerCurrency=" + inPlayerCurrency + ", inUsd=" + inUsd + ")"
    }
}
