package co.gartelor.sdk.bridge

import android.content.Context

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorPlacementType
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.toUnityBridgeConfig
import co.gartelor.sdk.api.warning

import com.unity3d.player.UnityPlayer

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationStrategy

import unnamed.BalanceChangeHandler
import unnamed.BridgeErrorResponse
import unnamed.BridgeStatusDto
import unnamed.BridgeLogger
import unnamed.DefaultLogSink
import unnamed.InGameRewardGrantHandler
import unnamed.InitializeRequestDto
import unnamed.JsonConfig
import unnamed.NotificationIdsRequest
import unnamed.PromoState
import unnamed.ResultBox
import unnamed.ScreenDismissedHandler
import unnamed.ScreenPresentedCallback
import unnamed.TaskCompletedForwarder

/**
 * Entry point for Unity/C# bridge calls into the Android SDK.
 *
 * Errors are reported back to Unity through the `OnError` message using the JSON
 * payload shape `{ "code": "<bridge_code>", "message": "<text>" }`.
 */
object GartelorBridge {
    /**
     * UnitySendMessage addresses the target by GameObject name, so the Unity-side object must
     * carry exactly this name.
     */
    const val GAME_OBJECT_NAME = "[Gartelor SDK] Bridge"

    private const val TAG = "Gartelor.Bridge"

    // Supervisor + Main so a single failing child does not cancel its siblings. Failures that
    // escape a launched coroutine are routed to [reportUnexpected].
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main + CoroutineExceptionHandler { context, throwable ->
            reportUnexpected(context[CoroutineName]?.name.orEmpty(), throwable)
        },
    )

    /**
     * Set to `true` by [notifyPlayerQuitting]. While true, all [sendUnity] calls are suppressed
     * so in-flight coroutines do not call into a Unity player that is being torn down.
     */
    @Volatile internal var playerTearingDown = false

    /** Called when the Unity player is quitting; stops all further deliveries to Unity. */
    @JvmStatic
    fun notifyPlayerQuitting() {
        // The flag is @Volatile, so coroutines on other threads see this write on their next
        // sendUnity call.
        playerTearingDown = true
    }

    /**
     * Test seam: assertions need to observe the private [playerTearingDown] flag without
     * relying on the dispatch side effects. Not part of the public API.
     */
    internal fun isPlayerTeardownInProgressForTest(): Boolean = playerTearingDown

    /**
     * Test seam for verifying the coroutine `CoroutineExceptionHandler` wiring. Uses the same
     * launch path as [launchCoroutine].
     */
    internal fun launchThrowingForTest(throwable: Throwable) {
        launchCoroutine("test") { throw throwable }
    }

    /** Test seam: resets internal state and hooks back to the production defaults. */
    internal fun resetForTest() {
        playerTearingDown = false
        reportUnexpected = ::defaultReportUnexpected
        deliverToUnity = ::defaultDeliverToUnity
    }

    /**
     * Launches an async Bridge call on [scope]. The `CoroutineExceptionHandler` attached to
     * [scope] routes failures to [reportUnexpected], so callers do not need their own
     * `try/catch` for errors that should be surfaced to Unity.
     *
     * `name` is applied as a [CoroutineName] so the originating Bridge entry point can be
     * identified.
     */
    private fun launchCoroutine(name: String, block: suspend () -> Unit) {
        // The scope uses Dispatchers.Main, so every block runs on the main thread. Its
        // SupervisorJob keeps one failed call from cancelling the others.
        scope.launch(CoroutineName(name)) { block() }
    }

    /** Initialize the SDK with JSON config from C#. Delegates to [Gartelor.init]. */
    fun initialize(context: Context, jsonString: String) {
        // A new initialize means the player is live again.
        playerTearingDown = false
        // The logger is built before parsing so that a parse failure can be logged even though
        // Gartelor.init has not run.
        val logger = BridgeLogger(DefaultLogSink)
        val request = runCatching {
            JsonConfig.json.decodeFromString(InitializeRequestDto.serializer(), jsonString)
        }.getOrElse { e ->
            logger.error(TAG, "Failed to parse initialize request: $e")
            // On a parse failure the method returns before any callback is assigned or init is
            // called, so callbacks from an earlier initialize stay in place.
            sendErrorToUnity("invalidConfiguration", "Failed to parse initialize request")
            return
        }
        // Feature strings that fromString cannot map are dropped. LinkedHashSet removes duplicates
        // and keeps the order sent from C#.
        val features = request.disabledFeatures.mapNotNullTo(LinkedHashSet()) { GartelorFeature.fromString(it) }
        // Only an empty URL selects production. A blank but non-empty string is passed to custom
        // unchanged.
        val backend = if (request.backendUrl.isEmpty()) {
            GartelorBackend.production
        } else {
            GartelorBackend.custom(request.backendUrl)
        }
        // Empty strings from C# mean "not set".
        val config = GartelorConfig(
            request.integrationKey,
            request.gaid?.takeIf { it.isNotEmpty() },
            request.asid?.takeIf { it.isNotEmpty() },
            request.oaid?.takeIf { it.isNotEmpty() },
            request.adid?.takeIf { it.isNotEmpty() },
            request.afid?.takeIf { it.isNotEmpty() },
            request.accountId?.takeIf { it.isNotEmpty() },
            request.notificationsPollingIntervalSec,
            request.trafficSource?.takeIf { it.isNotEmpty() },
            request.meta1?.takeIf { it.isNotEmpty() },
            request.meta2?.takeIf { it.isNotEmpty() },
            request.meta3?.takeIf { it.isNotEmpty() },
            request.meta4?.takeIf { it.isNotEmpty() },
            features,
            backend,
            request.tjid?.takeIf { it.isNotEmpty() },
        ).toUnityBridgeConfig()
        // Shared by both status wires so an unchanged status is forwarded only once.
        val emission = ResultBox(0)

        // All callbacks are assigned before Gartelor.init so that events raised during init reach
        // Unity.
        Gartelor.onStatusChanged = { status -> sendStatusChanged(emission, status) }
        Gartelor.onRawReasonChanged = { status -> sendStatusChanged(emission, status) }
        Gartelor.onLinkCompleted = { outcome -> GartelorBridgeExtensions.forwardLinkCompleted(outcome) }
        Gartelor.onLinkFailed = { failure -> GartelorBridgeExtensions.forwardLinkFailed(failure) }
        Gartelor.onNotifications = { updates -> GartelorBridgeExtensions.forwardNotificationUpdate(updates) }
        Gartelor.onInGameRewardGrantRequested = InGameRewardGrantHandler
        Gartelor.onProgressUpdated = { progress -> GartelorBridgeExtensions.forwardProgressUpdated(progress) }
        Gartelor.onTaskCompleted = TaskCompletedForwarder.forwarder
        Gartelor.onBalanceChanged = BalanceChangeHandler
        Gartelor.onError = { err -> reportError(err) }
        Gartelor.onScreenPresented = ScreenPresentedCallback
        Gartelor.onScreenDismissed = ScreenDismissedHandler

        Gartelor.init(context, config, logger)
    }

    /** Engage the SDK (eligibility check). */
    fun engage(context: Context) {
        launchCoroutine("engage") {
            Gartelor.InitializationController.engage(context)
        }
    }

    /** Start async linking flow. */
    fun startLinking(context: Context, placement: String) {
        // An unknown or empty placement string falls back to POPUP instead of failing.
        val type = GartelorPlacementType.fromString(placement) ?: GartelorPlacementType.POPUP
        launchCoroutine("startLinking") {
            Gartelor.InitializationController.startLinking(
                activity = context,
                placementType = type,
            )
        }
    }

    /** Show the Offer screen. */
    fun showOffer(context: Context) {
        launchCoroutine("showOffer") {
            Gartelor.ScreenController.showOffer(context)
        }
    }

    /** Show the RewardHub screen. */
    fun showRewardHub(context: Context) {
        launchCoroutine("showRewardHub") {
            Gartelor.ScreenController.showRewardHub(context)
        }
    }

    // ── Notification Bridge Methods ─────────────────────────────────────────────

    /** Start periodic notification polling. */
    fun startNotificationPolling() {
        launchCoroutine("startNotificationPolling") {
            Gartelor.NotificationController.startNotificationPolling()
        }
    }

    /** Stop notification polling. */
    fun stopNotificationPolling() {
        launchCoroutine("stopNotificationPolling") {
            Gartelor.NotificationController.stopNotificationPolling()
        }
    }

    /** Fetch notifications immediately from the server. */
    fun fetchNotifications() {
        launchCoroutine("fetchNotifications") {
            Gartelor.NotificationController.fetchNotifications()
        }
    }

    /** Track that notifications were shown to the user. */
    fun trackNotificationsShow(jsonString: String) {
        // The JSON is parsed before launching, so malformed input is reported at once with code
        // "unexpected" and no coroutine is started.
        val request = runCatching {
            JsonConfig.json.decodeFromString(NotificationIdsRequest.serializer(), jsonString)
        }.getOrElse { e ->
            Gartelor.logger.error(TAG, "Failed to parse notification IDs for NotificationsShow: $e")
            sendErrorToUnity("unexpected", "Failed to parse notification ids")
            return
        }
        launchCoroutine("trackNotificationsShow") {
            Gartelor.NotificationController.trackNotificationsShow(request.notificationIds)
        }
    }

    /** Track that the user clicked a notification. */
    fun trackNotificationClick(notificationId: String) {
        launchCoroutine("trackNotificationClick") {
            Gartelor.NotificationController.trackNotificationClick(notificationId)
        }
    }

    // ── Popup Lifecycle Tracking ────────────────────────────────────────────────

    /** Track a promo surface load for the given state. */
    fun trackPromoLoad(state: String) {
        launchCoroutine("trackPromoLoad") {
            // The state string is passed through unvalidated, unlike trackPromoClick.
            Gartelor.InitializationController.trackPromoLoad(state)
        }
    }

    /**
     * Track a click on the popup's primary CTA. [state] is one of "eligible", "linked" or
     * "hidden"; an unknown [state] is ignored with a warning.
     */
    fun trackPromoClick(state: String) {
        // Matching is exact and case-sensitive against these lowercase names. The `when` has no
        // else branch, so a new PromoState will not compile until it is given a name here.
        val matched = PromoState.values().firstOrNull { candidate ->
            val name = when (candidate) {
                PromoState.ELIGIBLE -> "eligible"
                PromoState.LINKED -> "linked"
                PromoState.HIDDEN -> "hidden"
            }
            name == state
        }
        if (matched == null) {
            Gartelor.logger.warning(
                TAG,
                "trackPromoClick ignored - unknown state '$state'",
            )
            return
        }
        launchCoroutine("trackPromoClick") {
            Gartelor.InitializationController.trackPromoClick(matched)
        }
    }

    /** Track that the popup was shown to the user. */
    fun trackPopupShow() {
        launchCoroutine("trackPopupShow") {
            Gartelor.NotificationController.trackPopupShow()
        }
    }

    /** Track that the popup's primary CTA was clicked. */
    fun trackPopupCtaClick() {
        launchCoroutine("trackPopupCtaClick") {
            Gartelor.NotificationController.trackPopupCtaClick()
        }
    }

    /** Track that the popup panel was dismissed. */
    fun trackPopupDismiss() {
        launchCoroutine("trackPopupDismiss") {
            Gartelor.NotificationController.trackPopupDismiss()
        }
    }

    /** Track that an in-game reward grant was delivered to the player. */
    fun trackInGameRewardGrantDelivered(grantId: String) {
        launchCoroutine("trackInGameRewardGrantDelivered") {
            Gartelor.InGameAds.trackRewardGrantDelivered(grantId)
        }
    }

    /** Maps an SDK error to a bridge error code and sends it to Unity. */
    private fun reportError(error: GartelorError) {
        // This `when` has no else branch, so adding an GartelorError subtype fails to compile until
        // it is mapped to a bridge code.
        val (code, message) = when (error) {
            is GartelorError.InvalidConfiguration ->
                "invalidConfiguration" to error.message
            is GartelorError.NetworkError ->
                "networkFailure" to error.message
            is GartelorError.ApiError ->
                (if (error.statusCode == 429) "rateLimited" else "serverError") to error.message
            is GartelorError.SdkDisabled ->
                "disabled" to error.message
            is GartelorError.LinkingError ->
                "linkingFailed" to error.message
            is GartelorError.UnknownError ->
                "unexpected" to error.message
            is GartelorError.InvalidState ->
                "invalidState" to error.message
        }
        sendErrorToUnity(code = code, message = message)
    }

    /** Delivers a message to the Unity game object; replaceable in tests. */
    @Volatile
    internal var deliverToUnity: (target: String, message: String) -> Unit = ::defaultDeliverToUnity

    /** Handles exceptions escaping bridge coroutines; replaceable in tests. */
    @Volatile
    internal var reportUnexpected: (context: String, throwable: Throwable) -> Unit = ::defaultReportUnexpected

    /** Emits a JSON error to Unity via OnError. */
    private fun sendErrorToUnity(code: String, message: String) {
        val payload = BridgeErrorResponse(code = code, message = message)
        sendUnity(
            target = "OnError",
            serializer = BridgeErrorResponse.serializer(),
            message = payload,
        )
    }

    /** Default for [reportUnexpected]: logs the exception and forwards it to Unity as OnError. */
    private fun defaultReportUnexpected(context: String, throwable: Throwable) {
        Gartelor.logger.error(TAG, "Unhandled exception in $context: $throwable")
        sendErrorToUnity(
            code = "unexpected",
            message = throwable.message ?: throwable::class.simpleName ?: "Unexpected error",
        )
    }

    /** Default for [deliverToUnity]: sends the message to the bridge game object. */
    private fun defaultDeliverToUnity(target: String, message: String) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, target, message)
    }

    private fun <T> sendUnity(target: String, serializer: SerializationStrategy<T>, message: T) {
        // This check runs before encoding, so nothing is serialized or delivered while the flag is
        // set. Only initialize and resetForTest clear it.
        if (playerTearingDown) {
            // The Unity player is shutting down; drop the message.
            return
        }
        val encoded = runCatching {
            JsonConfig.json.encodeToString(serializer, message)
        }.getOrElse { e ->
            // Failures of the native log channel are not logged again.
            if (target != "OnNativeLog") {
                Gartelor.logger.error(TAG, "Failed to encode $target for Unity: $e")
            }
            return
        }
        // Delivery errors are caught here, so a throw from UnitySendMessage never reaches the
        // bridge caller or the coroutine exception handler.
        runCatching { deliverToUnity(target, encoded) }.onFailure { e ->
            if (target != "OnNativeLog") {
                Gartelor.logger.error(TAG, "Failed to deliver $target to Unity: $e")
            }
        }
    }

    /** Forwards [status] to Unity unless it equals the last status sent through [state]. */
    private fun sendStatusChanged(state: ResultBox, status: GartelorStatus) {
        // canShowRewardHub and canShowOffer are sent as false for every status except Linked.
        val linked = status as? GartelorStatus.Linked
        val statusName = when (status) {
            is GartelorStatus.NotInitialized -> "notInitialized"
            is GartelorStatus.Disabled -> "disabled"
            is GartelorStatus.Eligible -> "eligible"
            is GartelorStatus.Linked -> "linked"
            is GartelorStatus.NotAvailable -> "notAvailable"
            is GartelorStatus.Blocked -> "blocked"
        }
        // Only NotAvailable carries a raw reason; every other status sends null.
        val rawReason = (status as? GartelorStatus.NotAvailable)?.rawReason
        val dto = BridgeStatusDto(
            statusName,
            rawReason,
            linked != null && linked.canShowRewardHub,
            linked != null && linked.canShowOffer,
        )
        // The box starts out holding 0 rather than a status, and a status is forwarded only when
        // its DTO differs from the last one stored here. Because both status wires share this box,
        // a raw-reason change that leaves the DTO unchanged is not resent.
        if (dto == state.value) {
            return
        }
        // The DTO is stored before sending. If sendUnity drops it during teardown, an identical
        // status arriving later is still treated as already sent.
        state.value = dto
        sendUnity("OnStatusChanged", BridgeStatusDto.serializer(), dto)
    }
}
