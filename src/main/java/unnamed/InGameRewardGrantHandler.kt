/*
 * Turns a reward grant into a message, encodes it to JSON and hands it to the bridge under the
 * OnInGameRewardGrantRequested event. Encoding and delivery failures are caught and logged with
 * different prefixes instead of reaching the caller.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.bridge.GartelorBridge

/**
 * In-game reward grant handler, which is forwarded to Unity.
 */
object InGameRewardGrantHandler : (GartelorInGameRewardGrant) -> Unit {
    override fun invoke(grant: GartelorInGameRewardGrant) {
        // Each reward is copied into a bridge response that keeps only its amount and code; an
        // empty reward list gives an empty list in the message.
        val message = InGameRewardGrantMessage(
            id = grant.id,
            timestamp = grant.timestamp,
            rewards = grant.rewards.map { r ->
                BridgeInGameRewardResponse(
                    amount = r.amount,
                    code = r.code,
                )
            },
        )
        // While the bridge reports the player tearing down, nothing is encoded or sent, so a grant
        // arriving then is dropped without a log entry.
        if (!GartelorBridge.playerTearingDown) {
            val event = "OnInGameRewardGrantRequested"
            // Delivery runs only after a successful encode, and each step has its own runCatching,
            // so a log line shows which of the two failed.
            runCatching {
                JsonConfig.json.encodeToString(InGameRewardGrantMessage.serializer(), message)
            }.onSuccess { json ->
                runCatching {
                    GartelorBridge.deliverToUnity(event, json)
                }.onFailure { error ->
                    // Native log events are not reported on failure
                    if (event != "OnNativeLog") {
                        logBridgeFailure(
                            "Failed to deliver OnInGameRewardGrantRequested to Unity: ",
                            error,
                            Gartelor.logger,
                            "Gartelor.Bridge",
                        )
                    }
                }
            }.onFailure { error ->
                if (event != "OnNativeLog") {
                    logBridgeFailure(
                        "Failed to encode OnInGameRewardGrantRequested for Unity: ",
                        error,
                        Gartelor.logger,
                        "Gartelor.Bridge",
                    )
                }
            }
        }
    }
}
