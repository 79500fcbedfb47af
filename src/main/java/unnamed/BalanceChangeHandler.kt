package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBalanceChange
import co.gartelor.sdk.bridge.GartelorBridge
import kotlinx.serialization.encodeToString

/**
 * Dispatches callbacks from Android SDK to Unity through Native Bridge.
 */
internal object BalanceChangeHandler : Function1<GartelorBalanceChange, Unit> by { from ->
  val bridge = GartelorBridge
  val method = "OnBalanceChanged"
  val response = BridgeBalanceChangedResponse(
    id = from.id,
    balance = from.balance.toBridgeCash(),
    change = from.change.toBridgeCash(),
  )
  /**
   * Nothing is encoded or delivered while GartelorBridge.playerTearingDown is true.
   */
  if (!GartelorBridge.playerTearingDown) {
    // Encoding and delivery failures are caught and logged separately, so neither one propagates
    // to the caller.
    runCatching { JsonConfig.json.encodeToString(response) }.fold(
      onSuccess = { json ->
        runCatching { bridge.deliverToUnity(method, json) }.onFailure { error ->
          // Failures of the log channel itself are not logged again
          if (method != "OnNativeLog") {
            logBridgeFailure("Failed to deliver OnBalanceChanged to Unity: ", error, Gartelor.logger, "Gartelor.Bridge")
          }
        }
      },
      onFailure = { error ->
        if (method != "OnNativeLog") {
          logBridgeFailure("Failed to encode OnBalanceChanged for Unity: ", error, Gartelor.logger, "Gartelor.Bridge")
        }
      },
    )
  }
}
