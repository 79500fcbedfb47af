package co.gartelor.sdk.api

/** A reward the backend asks the game to hand to the player. */
data class GartelorInGameRewardGrant(
    val id: String,
    val timestamp: String,
    val rewards: List<GartelorInGameReward>,
)

data class GartelorInGameReward(
    val amount: Double,
    val code: String,
)
