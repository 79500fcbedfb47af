/*
 * Converts a Gartelor progress update, or its absence, into a bridge response, encodes it as JSON
 * and delivers it to Unity under the method OnProgressUpdated. Nothing is sent while the bridge
 * player is tearing down. Encoding and delivery run in separate runCatching blocks, so a failure
 * in either is logged with its own message instead of escaping the callback.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.bridge.GartelorBridge

/**
 * A null progress still sends a response, with hasProgress false and a null progress field.
 */
val ProgressUpdatedHandler: (GartelorProgress?) -> Unit = { progress ->
    val response =
        BridgeProgressUpdatedResponse(
            hasProgress = progress != null,
            progress = progress?.let { it ->
                BridgeProgressResponse(
                    id = it.id,
                    timestamp = it.timestamp,
                    username = it.username,
                    balance = it.balance.toBridgeCash(),
                    earned = it.earned.toBridgeCash(),
                    pending = it.pending.map { it.toBridgeTask() },
                    completed = it.completed.map { completedTask ->
                        CompletedTaskDto(
                            task = completedTask.task.toBridgeTask(),
                            completedAt = completedTask.completedAt,
                            actualReward = completedTask.actualReward.toBridgeCash(),
                        )
                    },
                    expired = it.expired.map { it.toBridgeTask() },
                )
            },
        )
    val method = "OnProgressUpdated"
    if (!GartelorBridge.playerTearingDown) {
        // Delivery runs only after encoding succeeds. Since method is fixed to OnProgressUpdated,
        // the OnNativeLog checks never match, so every failure is logged.
        runCatching { JsonConfig.json.encodeToString(BridgeProgressUpdatedResponse.serializer(), response) }
            .onSuccess { payload ->
                runCatching { GartelorBridge.deliverToUnity(method, payload) }
                    .onFailure { error ->
                        // Failures of native log delivery are not logged again.
                        if (method != "OnNativeLog") {
                            logBridgeFailure("Failed to deliver $method to Unity: ", error, Gartelor.logger, "Gartelor.Bridge")
                        }
                    }
            }
            .onFailure { error ->
                if (method != "OnNativeLog") {
                    logBridgeFailure("Failed to encode $method for Unity: ", error, Gartelor.logger, "Gartelor.Bridge")
                }
            }
    }
}
