/*
 * Turns an SDK task completion into a bridge DTO, encodes it with the shared JSON config and sends
 * it to Unity as an OnTaskCompleted event. Delivery is tried only after encoding succeeds. Each of
 * the two steps logs its own failure message under the bridge tag.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTaskCompletion
import co.gartelor.sdk.bridge.GartelorBridge

/**
 * Forwards a task completion to Unity as an `OnTaskCompleted` JSON event.
 *
 * Encoding and delivery failures are logged, not thrown.
 */
internal class TaskCompletedForwarder : (GartelorTaskCompletion) -> Unit {
    override fun invoke(completion: GartelorTaskCompletion) {
        val configJson = JsonConfig.json
        // The DTO is built before the teardown check, so the conversion always runs. An exception
        // from toBridgeTask or toBridgeCash is not caught here and reaches the caller.
        val dto = TaskCompletionDto(
            id = completion.id,
            task = CompletedTaskDto(
                task = completion.task.task.toBridgeTask(),
                completedAt = completion.task.completedAt,
                actualReward = completion.task.actualReward.toBridgeCash(),
            ),
        )
        // While the player is tearing down, the completion is dropped: it is neither encoded nor
        // queued.
        if (GartelorBridge.playerTearingDown) return
        runCatching {
            configJson.encodeToString(
                TaskCompletionDto.serializer(),
                dto,
            )
        }.onSuccess { jsonString ->
            runCatching {
                GartelorBridge.deliverToUnity("OnTaskCompleted", jsonString)
            }.onFailure { e ->
                if ("OnTaskCompleted" != "OnNativeLog") {
                    logBridgeFailure("Failed to deliver OnTaskCompleted to Unity: ", e, Gartelor.logger, "Gartelor.Bridge")
                }
            }
        }.onFailure { e ->
            if ("OnTaskCompleted" != "OnNativeLog") {
                logBridgeFailure("Failed to encode OnTaskCompleted for Unity: ", e, Gartelor.logger, "Gartelor.Bridge")
            }
        }
    }

    companion object {
        val forwarder = TaskCompletedForwarder()
    }
}
