/*
 * Serializable reward as a coin count plus player-currency and USD amounts.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class BridgeRewardPointsResponse(
  val coins: Long,
  val inPlayerCurrency: Money,
  val inUsd: Money,
)
