package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.bridge.GartelorBridge

/**
 * A null progress is still delivered, with success false and no progress payload.
 */
val ProgressUpdatedHandler: (GartelorProgress?) -> Unit = { progress ->
    val response =
        BridgeProgressUpdatedResponse(
            success = progress != null,
            progress = progress?.let { it ->
                BridgeProgress(
                    userId = it.id,
                    gartelorTimestamp = it.timestamp,
                    cashAppUsername = it.username,
                    cashBalance = it.balance.toBridgeCash(),
                    cashEarned = it.earned.toBridgeCash(),
                    pendingTasks = it.pending.map { it.toBridgeTask() },
                    completedTasks = it.completed.map { completedTask ->
                        CompletedTaskEntry(
                            task = completedTask.task.toBridgeTask(),
                            completedAt = completedTask.completedAt,
                            cashReward = completedTask.actualReward.toBridgeCash(),
                        )
                    },
                    expiredTasks = it.expired.map { it.toBridgeTask() },
                )
            },
        )
    val method = "OnProgressUpdated"
    if (!GartelorBridge.deliveryDisabled) {
        // Encoding and delivery failures are caught separately, so each gets its own message and
        // neither escapes this handler.
        runCatching { bridgeJson.encodeToString(BridgeProgressUpdatedResponse.serializer(), response) }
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
                    // Reached only when encoding failed, in which case delivery is never
                    // attempted.
                    logBridgeFailure("Failed to encode $method for Unity: ", error, Gartelor.logger, "Gartelor.Bridge")
                }
            }
    }
}
