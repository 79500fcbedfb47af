package co.gartelor.sdk.api

/** A task the user has already completed. */
data class GartelorCompletedTask(
  val task: GartelorTask,
  val completedAt: String,
  val actualReward: GartelorRewardPoints,
)
