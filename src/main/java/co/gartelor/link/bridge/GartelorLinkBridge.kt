/*
 * Connects a Unity game to the GartelorLink SDK. Calls from Unity arrive as strings or JSON
 * strings and are decoded here. Most of them are then launched as fire-and-forget coroutines on a
 * main-thread scope that call GartelorLink. SDK callbacks go the other way: each is turned into a
 * JSON message and delivered with UnityPlayer.UnitySendMessage to the engine object
 * "GartelorLink", under a method name per event. initialize must run first, because it installs
 * those callbacks and the logger before calling GartelorLink.init.
 */
package co.gartelor.link.bridge

import android.content.Context
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.Config
import co.gartelor.sdk.api.GartelorError as GartelorLinkError
import co.gartelor.sdk.api.GartelorInAppScreenResult as InAppScreenResult
import co.gartelor.sdk.api.GartelorPlacementType as PlacementType
import co.gartelor.sdk.api.GartelorScreen as InAppScreenType
import co.gartelor.sdk.api.GartelorStatus as Status
import co.gartelor.sdk.api.GartelorTrackingEventType as TrackingEventType
import unnamed.PromoState
import co.gartelor.sdk.api.error
import co.gartelor.link.api.toUnityBridgeConfig
import co.gartelor.link.api.LinkNotification
import co.gartelor.sdk.api.GartelorBackend
import unnamed.BridgeErrorResponse
import unnamed.BridgeLogPayload
import unnamed.BridgeNotificationsResponse
import unnamed.BridgeStatusDto
import unnamed.LinkCompletedMessage
import unnamed.LogEntry
import unnamed.NotificationDto
import unnamed.ScreenPayload
import unnamed.ScreenResultMessage
import unnamed.toBridgeNotification
import co.gartelor.sdk.api.warning
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

@Suppress("TooManyFunctions")
object GartelorLinkBridge {
    /**
     * SupervisorJob keeps one failed launched call from cancelling the scope or the other calls,
     * and Dispatchers.Main runs every launched call on the Android main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Sends an error payload to the Unity "GartelorLink" object; encoding failures are dropped.
    private fun sendError(code: String, message: String?) {
        runCatching { BridgeJson.json.encodeToString(ErrorPayload(code, message)) }
            .onSuccess { UnityPlayer.UnitySendMessage("GartelorLink", "OnError", it) }
    }

    /**
     * Turns a typed SDK error into the string code Unity receives and forwards the error's
     * message, which may be null. For example, an ApiError with statusCode 503 becomes
     * "serverError".
     */
    private fun sendError(error: GartelorLinkError) {
        // There is no else branch, so each new GartelorLinkError subtype needs a code here. HTTP
        // 429 maps to "rateLimited" and every other ApiError maps to "serverError".
        val code =
            when (error) {
                is GartelorLinkError.InvalidConfiguration -> "invalidConfiguration"
                is GartelorLinkError.ApiError -> if (error.statusCode == 429) "rateLimited" else "serverError"
                is GartelorLinkError.NetworkError -> "networkFailure"
                is GartelorLinkError.SdkDisabled -> "disabled"
                is GartelorLinkError.LinkingError -> "linkingFailed"
                is GartelorLinkError.InvalidState -> "invalidState"
                is GartelorLinkError.UnknownError -> "unexpected"
            }
        sendError(code, error.message)
    }

    /**
     * Decodes the JSON request and builds the SDK Config from it. Optional strings that are empty
     * become null, so "" and a missing field behave the same. An empty backendUrl selects
     * GartelorBackend.production, and any other value is passed to GartelorBackend.custom. If
     * decoding fails, nothing is wired or initialised; the failure is logged and Unity gets
     * "invalidConfiguration".
     */
    fun initialize(context: Context, jsonString: String) {
        // The logger is created before parsing so a parse failure can still be logged; it is
        // handed onLogBridge, so entries can reach Unity as OnNativeLog.
        val logger = ConfigLogger(::onLogBridge)
        runCatching { BridgeJson.json.decodeFromString<InitializeRequest>(jsonString) }
            .onSuccess {
                val config = Config(
                    it.apiKey,
                    it.userId?.takeIf(String::isNotEmpty),
                    it.advertisingId?.takeIf(String::isNotEmpty),
                    it.appName?.takeIf(String::isNotEmpty),
                    it.countryCode?.takeIf(String::isNotEmpty),
                    it.language?.takeIf(String::isNotEmpty),
                    it.region?.takeIf(String::isNotEmpty),
                    it.timeoutSeconds,
                    if (it.backendUrl.isEmpty()) GartelorBackend.production else GartelorBackend.custom(it.backendUrl),
                ).toUnityBridgeConfig()

                // Callbacks are assigned before init is called, so a callback fired during init
                // already reaches Unity.
                GartelorLink.onStatusChanged = ::onStatusChangedBridge
                GartelorLink.onLinkCompleted = ::onLinkCompletedBridge
                GartelorLink.onLinkFailed = ::onLinkFailedBridge
                GartelorLink.onNotifications = ::onNotificationsBridge
                // Uses the typed sendError overload, so SDK errors reach Unity as OnError with a
                // mapped code.
                GartelorLink.onError = { sendError(it) }
                GartelorLink.onScreenPresented = ::onScreenPresentedBridge
                GartelorLink.onScreenDismissed = ::onScreenDismissedBridge

                GartelorLink.init(context, config, logger)
            }.onFailure {
                error(logger, "GartelorLink.Bridge", "Failed to parse initialize request: $it")
                sendError("invalidConfiguration", "Failed to parse initialize request")
            }
    }

    fun engage(context: Context) {
        // Returns at once; the SDK call runs later on the main dispatcher, and Unity learns the
        // outcome only through the callbacks.
        scope.launch { runEngage(context) }
    }

    // Fire and forget entry points — launch immediately and return.

    fun startLinking(context: Context, placement: String) {
        // When fromString returns null for an unrecognised string, the placement falls back to
        // POPUP, so an unknown value still starts linking.
        val parsed = PlacementType.fromString(placement) ?: PlacementType.POPUP
        scope.launch { runStartLinking(context, parsed) }
    }

    fun showOffer(context: Context) {
        scope.launch { runShowOffer(context) }
    }

    fun showRewardHub(context: Context) {
        scope.launch { runShowRewardHub(context) }
    }

    fun fetchNotifications() {
        scope.launch { runFetchNotifications() }
    }

    fun trackPromoLoad(state: String) {
        // The state goes through as a raw string with no PromoState check, unlike trackPromoClick.
        val s = state
        scope.launch { runTrackPromoLoad(s) }
    }

    fun trackPromoClick(state: String) {
        val parsed =
            PromoState.fromString(state) ?: run {
                warning(GartelorLink.logger, "GartelorLink.Bridge", "trackPromoClick ignored - unknown state '$state'")
                // Because run is inline, this return leaves trackPromoClick itself.
                return
            }
        scope.launch { runTrackPromoClick(parsed) }
    }

    fun trackNotificationsShow(jsonString: String) {
        // The input must decode as NotificationIds. If it does not, the failure is logged and
        // Unity gets "unexpected" rather than "invalidConfiguration".
        runCatching { BridgeJson.json.decodeFromString<NotificationIds>(jsonString) }
            .onSuccess { ids ->
                scope.launch { runTrackNotificationsShow(ids) }
            }.onFailure {
                error(
                    GartelorLink.logger,
                    "GartelorLink.Bridge",
                    "Failed to parse notification IDs for NotificationsShow: $it",
                )
                sendError("unexpected", "Failed to parse notification ids")
            }
    }

    fun startNotificationPolling() {
        scope.launch { runStartNotificationPolling() }
    }

    fun stopNotificationPolling() {
        scope.launch { runStopNotificationPolling() }
    }

    fun trackNotificationClick(notificationId: String) {
        val id = notificationId
        scope.launch { runTrackNotificationClick(id) }
    }

    // Popup flow events.
    fun trackPopupShow() {
        scope.launch { runTrackPopupShow() }
    }

    fun trackPopupDismiss() {
        scope.launch { runTrackPopupDismiss() }
    }

    fun trackPopupCtaClick() {
        scope.launch { runTrackPopupCtaClick() }
    }


    // Messages to the engine's "GartelorLink" object.

    private fun <T> send(method: String, serializer: kotlinx.serialization.SerializationStrategy<T>, message: T) {
        runCatching { BridgeJson.json.encodeToString(serializer, message) }
            .onSuccess { UnityPlayer.UnitySendMessage("GartelorLink", method, it) }
    }

    private fun onStatusChangedBridge(status: Status) {
        // Only a Linked status is non-null here, so both capability flags are false for any other
        // status; Eligible, for example, sends false and false.
        val linked = status as? Status.Linked
        val name = when (status) {
            is Status.NotInitialized -> "notInitialized"
            is Status.Disabled -> "disabled"
            is Status.Eligible -> "eligible"
            is Status.Linked -> "linked"
            is Status.NotAvailable -> "notAvailable"
            is Status.Blocked -> "blocked"
        }
        // rawReason is taken only from NotAvailable or Blocked; every other status sends null.
        val rawReason = (status as? Status.NotAvailable)?.rawReason ?: (status as? Status.Blocked)?.rawReason
        send("OnStatusChanged", BridgeStatusDto.serializer(),
            BridgeStatusDto(name, rawReason, linked?.canShowRewardHub == true, linked?.canShowOffer == true))
    }

    private fun onLinkCompletedBridge(linkedAt: String) =
        send("OnLinkCompleted", LinkCompletedMessage.serializer(), LinkCompletedMessage(linkedAt))

    /**
     * Always uses code "linkingFailed" whatever the error subtype, unlike the mapping in
     * sendError, and goes to OnLinkFailed instead of OnError.
     */
    private fun onLinkFailedBridge(error: GartelorLinkError) =
        send("OnLinkFailed", ErrorPayload.serializer(), ErrorPayload("linkingFailed", error.message))

    private fun onNotificationsBridge(notifications: List<LinkNotification>) {
        // Each notification is encoded to its own JSON string, so OnNotifications carries a list
        // of JSON strings that Unity must decode one by one.
        val items = notifications.map { BridgeJson.json.encodeToString(NotificationDto.serializer(), it.toBridgeNotification()) }
        send("OnNotifications", BridgeNotificationsResponse.serializer(), BridgeNotificationsResponse(items))
    }

    private fun onScreenPresentedBridge(type: InAppScreenType) =
        send("OnScreenPresented", ScreenPayload.serializer(), ScreenPayload(type.value))

    private fun onScreenDismissedBridge(type: InAppScreenType, result: InAppScreenResult) {
        // Only Failed carries an error; its code is the screen value followed by "Failed", so a
        // screen valued "x" gives "xFailed", with the reason as the message.
        val (name, error) = when (result) {
            is InAppScreenResult.Completed -> "completed" to null
            is InAppScreenResult.Cancelled -> "cancelled" to null
            is InAppScreenResult.Failed -> "failed" to BridgeErrorResponse("${type.value}Failed", result.reason)
        }
        send("OnScreenDismissed", ScreenResultMessage.serializer(), ScreenResultMessage(type.value, name, error))
    }

    private fun onLogBridge(entry: LogEntry) = send("OnNativeLog", BridgeLogPayload.serializer(), entry)

    // The calls, run on the main thread.

    private suspend fun runEngage(context: Context) = GartelorLink.engage(context)

    /**
     * The placement is already parsed, so this wrapper always receives a valid PlacementType.
     */
    private suspend fun runStartLinking(context: Context, placement: PlacementType) = GartelorLink.startLinking(context, placement)

    private suspend fun runShowOffer(context: Context) = GartelorLink.showOffer(context)

    private suspend fun runShowRewardHub(context: Context) = GartelorLink.showRewardHub(context)

    private suspend fun runFetchNotifications() = GartelorLink.fetchNotifications()

    private suspend fun runStartNotificationPolling() = GartelorLink.startNotificationPolling()

    private suspend fun runStopNotificationPolling() = GartelorLink.stopNotificationPolling()

    /**
     * Unlike runTrackPromoClick, this sends the caller's string as is, not a PromoState value.
     */
    private suspend fun runTrackPromoLoad(state: String) = GartelorLink.trackEvent(TrackingEventType.PromoLoad(state))

    private suspend fun runTrackPromoClick(state: PromoState) = GartelorLink.trackEvent(TrackingEventType.PromoClick(state.value))

    /**
     * Passes the whole decoded id list as one NotificationsShow event.
     */
    private suspend fun runTrackNotificationsShow(ids: NotificationIds) =
        GartelorLink.trackEvent(TrackingEventType.NotificationsShow(ids.notificationIds))

    private suspend fun runTrackNotificationClick(id: String) = GartelorLink.trackEvent(TrackingEventType.NotificationClick(id))

    /**
     * Popup events carry no payload; each call produces one event.
     */
    private suspend fun runTrackPopupShow() = GartelorLink.trackEvent(TrackingEventType.PopupShow)

    private suspend fun runTrackPopupDismiss() = GartelorLink.trackEvent(TrackingEventType.PopupDismiss)

    private suspend fun runTrackPopupCtaClick() = GartelorLink.trackEvent(TrackingEventType.PopupCtaClick)
}
