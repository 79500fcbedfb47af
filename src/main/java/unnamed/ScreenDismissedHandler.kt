/*
 * Reports the dismissal of an in-app screen to Unity. The result is mapped to a
 * ScreenResultMessage, encoded with the shared JSON config and handed to the bridge under the
 * method name OnScreenDismissed. A failed result carries an error whose code depends on the
 * screen. Encoding and delivery failures are caught and logged instead of thrown, and nothing is
 * sent while the player is tearing down.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.bridge.GartelorBridge

/**
 * Because the object is a function type, it can be called directly as
 * ScreenDismissedHandler(screen, result).
 */
object ScreenDismissedHandler : (GartelorScreen, GartelorInAppScreenResult) -> Unit {

    override fun invoke(screen: GartelorScreen, result: GartelorInAppScreenResult) {
        val bridge = GartelorBridge
        val json = JsonConfig.json

        // Completed and Cancelled results carry no error.
        val message = when (result) {
            is GartelorInAppScreenResult.Completed -> ScreenResultMessage(
                screen = screen.value,
                result = "completed",
                error = null,
            )
            is GartelorInAppScreenResult.Cancelled -> ScreenResultMessage(
                screen = screen.value,
                result = "cancelled",
                error = null,
            )
            is GartelorInAppScreenResult.Failed -> {
                // The when is exhaustive over GartelorScreen, so a new screen constant needs its
                // own error type here.
                val errorType = when (screen) {
                    GartelorScreen.LINKING -> "linkingFailed"
                    GartelorScreen.REWARD_HUB -> "rewardHubFailed"
                    GartelorScreen.OFFER -> "offerFailed"
                }
                // The failure reason becomes the error message. For example, a failed OFFER screen
                // gives result "failed" with error code "offerFailed".
                ScreenResultMessage(
                    screen = screen.value,
                    result = "failed",
                    error = BridgeErrorResponse(code = errorType, message = result.reason),
                )
            }
        }

        // When GartelorBridge.playerTearingDown is true, nothing is encoded, delivered or logged.
        if (GartelorBridge.playerTearingDown) return
        val method = "OnScreenDismissed"
        // Encoding and delivery are each wrapped on their own, so the log names the step that
        // failed. Neither exception reaches the caller.
        runCatching { json.encodeToString(ScreenResultMessage.serializer(), message) }
            .onSuccess { encoded ->
                runCatching { bridge.deliverToUnity(method, encoded) }
                    .onFailure { throwable ->
                        // Failures of the log channel itself are not logged again.
                        if (method != "OnNativeLog") {
                            logBridgeFailure(
                                "Failed to deliver OnScreenDismissed to Unity: ",
                                throwable,
                                Gartelor.logger,
                                "Gartelor.Bridge",
                            )
                        }
                    }
            }
            .onFailure { throwable ->
                if (method != "OnNativeLog") {
                    logBridgeFailure(
                        "Failed to encode OnScreenDismissed for Unity: ",
                        throwable,
                        Gartelor.logger,
                        "Gartelor.Bridge",
                    )
                }
            }
    }
}
