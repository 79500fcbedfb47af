/*
 * Sends link results and notification lists to the Unity engine, and passes progress updates on.
 * Each forward call builds a serializable message and gives it to the private send. Send
 * JSON-encodes the message with the shared JsonConfig and hands it to
 * GartelorBridge.deliverToUnity under a method name. A progress update skips send and goes
 * straight to ProgressUpdatedHandler, so the teardown check and failure logging in send don't
 * cover it.
 */
package co.gartelor.sdk.bridge

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorNotification
import co.gartelor.sdk.api.GartelorProgress
import kotlinx.serialization.SerializationStrategy
import unnamed.BridgeErrorResponse
import unnamed.BridgeNotificationsResponse
import unnamed.JsonConfig
import unnamed.LinkCompletedMessage
import unnamed.NotificationDto
import unnamed.ProgressUpdatedHandler
import unnamed.logBridgeFailure
import unnamed.toBridgeNotification

/** The link and notification messages to the engine. */
internal object GartelorBridgeExtensions {
    fun forwardLinkCompleted(linkedAt: String) =
        send("OnLinkCompleted", LinkCompletedMessage.serializer(), LinkCompletedMessage(linkedAt))

    fun forwardLinkFailed(error: GartelorError) =
        send("OnLinkFailed", BridgeErrorResponse.serializer(), BridgeErrorResponse("linkingFailed", error.message))

    /** Each notification goes as one JSON string, so the engine can read the list. */
    fun forwardNotificationUpdate(notifications: List<GartelorNotification>) {
        val items = notifications.map {
            // The list is encoded twice. Each notification becomes its own JSON string here, then
            // send encodes the list of strings inside the response. For example, two notifications
            // give a response holding two JSON strings.
            JsonConfig.json.encodeToString(NotificationDto.serializer(), it.toBridgeNotification())
        }
        send("OnNotifications", BridgeNotificationsResponse.serializer(), BridgeNotificationsResponse(items))
    }

    fun forwardProgressUpdated(progress: GartelorProgress?) = ProgressUpdatedHandler(progress)

    private fun <T> send(method: String, serializer: SerializationStrategy<T>, message: T) {
        // While the player is tearing down, every message is dropped silently, with nothing
        // logged.
        if (GartelorBridge.playerTearingDown) return
        // runCatching catches both encoding and delivery failures. They are logged with the method
        // name under the tag Gartelor.Bridge, and the caller never sees them.
        runCatching { GartelorBridge.deliverToUnity(method, JsonConfig.json.encodeToString(serializer, message)) }
            .onFailure { logBridgeFailure("Failed to deliver $method to Unity: ", it, Gartelor.logger, "Gartelor.Bridge") }
    }
}
