package co.gartelor.sdk.api

/**
 * The reward points that the player can collect by completing tasks
 */
data class GartelorRewardPoints(
    val coins: Long,
    val inPlayerCurrency: GartelorMoney,
    val inUsd: GartelorMoney
)
