package unnamed

import kotlinx.serialization.Serializable

/**
 * Outgoing in-game reward data, serialized for the bridge.
 */
@Serializable
public data class BridgeInGameRewardResponse(
  val amount: Double,
  val code: String
)
