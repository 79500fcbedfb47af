package co.gartelor.sdk.api

/** A single point balance change. */
data class GartelorBalanceChange(
  val id: String,
  /** The balance. */
  val balance: GartelorRewardPoints,
  /** The balance delta. */
  val change: GartelorRewardPoints,
)
