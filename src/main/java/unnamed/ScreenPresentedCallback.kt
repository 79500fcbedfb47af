/*
 * Handles a presented screen by wrapping its value in a payload, encoding it as JSON and
 * delivering it to Unity under the OnScreenPresented name. Nothing is sent while the player is
 * tearing down. Encoding and delivery failures are caught separately and logged under
 * Gartelor.Bridge, so neither escapes to the caller.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.bridge.GartelorBridge

object ScreenPresentedCallback : Function1<GartelorScreen, Unit> {
    override fun invoke(screen: GartelorScreen) {
        val payload = ScreenPayload(screen.value)
        // The flag is checked after the payload is built but before any encoding.
        if (GartelorBridge.playerTearingDown) return
        val serialized = runCatching {
            JsonConfig.json.encodeToString(ScreenPayload.serializer(), payload)
        }
        serialized.onFailure { error ->
            if ("OnScreenPresented" != "OnNativeLog") {
                logBridgeFailure(
                    prefix = "Failed to encode OnScreenPresented for Unity: ",
                    error = error,
                    logger = Gartelor.logger,
                    tag = "Gartelor.Bridge"
                )
            }
        }
        // Delivery is attempted only when encoding succeeded.
        serialized.onSuccess { jsonInput ->
            runCatching {
                GartelorBridge.deliverToUnity("OnScreenPresented", jsonInput)
            }.onFailure { error ->
                if ("OnScreenPresented" != "OnNativeLog") {
                    logBridgeFailure(
                        prefix = "Failed to deliver OnScreenPresented to Unity: ",
                        error = error,
                        logger = Gartelor.logger,
                        tag = "Gartelor.Bridge"
                    )
                }
            }
        }
    }
}
