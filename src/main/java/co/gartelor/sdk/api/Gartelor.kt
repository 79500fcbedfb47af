/*
 * Acts as the SDK's public entry object, holding process-wide state and every callback the host
 * can set: the live controller, the last config and context, lazily built stores and the logger.
 * init only launches initialization in a supervisor scope and returns at once. Public suspend
 * calls first go through requireController, which logs, reports InvalidState and returns null
 * until a controller exists; otherwise they delegate to that controller. Controller-side code
 * raises host callbacks through the invokeOn helpers, which run each callback on the main thread
 * and hand back failures as Result values. The nested objects give the engine bridge thin entries
 * that forward here or to trackEventCoroutine.
 */
package co.gartelor.sdk.api

import android.content.Context
import android.os.Build
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import unnamed.GartelorController
import unnamed.LinkingStore
import unnamed.OfferScreenContext
import unnamed.OfferScreenIdentity
import unnamed.OfferScreenPreferences
import unnamed.PersistentStore
import unnamed.PromoClickTracker
import unnamed.PromoState
import unnamed.RewardHubScreenContext
import unnamed.RewardHubScreenIdentity
import unnamed.RewardHubScreenPreferences
import unnamed.SdkConfigChecks
import unnamed.logBridgeFailure
import unnamed.trackEventCoroutine

object Gartelor {

    const val MIN_SUPPORTED_SDK_INT = 25

    /** Live controller; `null` until [init] has finished. */
    @Volatile
    internal var controller: GartelorController? = null

    /**
     * Config of the last initialization; initGartelor returns early while this or appContext is
     * null.
     */
    @Volatile
    internal var config: GartelorConfig? = null

    /** The application context of the last successful initialization. */
    @Volatile
    internal var appContext: Context? = null

    /**
     * Cached by getOrCreateSdkPreferencesStore; once set, later calls return it and ignore the
     * context they are given.
     */
    @Volatile
    internal var sdkPreferencesStore: PersistentStore? = null

    /** Tracking events store, created on first use. */
    @Volatile internal var trackingEventsStore: LinkingStore? = null

    /**
     * Scope that runs [init]. Uncaught failures are logged instead of propagated.
     */
    internal var initScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, t ->
                logBridgeFailure(
                    prefix = "Unhandled exception during SDK initialization: ",
                    error = t,
                    logger = logger,
                    tag = "Gartelor.Lifecycle"
                )
            }
    )

    /**
     * Lock held by initialization, per the note inside init.
     */
    internal val initMutex = Mutex()

    internal var currentSdkInt: Int = Build.VERSION.SDK_INT

    /**
     * Hosts can read it, but only code in this module can replace it; until then warnings go to
     * the no-op logger.
     */
    @Volatile
    var logger: GartelorLogger = GartelorLogger.noOp
        internal set

    @Volatile
    var onStatusChanged: (GartelorStatus) -> Unit = {}

    @GartelorInternalSdkApi
    @Volatile
    var onRawReasonChanged: (GartelorStatus) -> Unit = {}

    @Volatile
    var onLinkCompleted: (String) -> Unit = {}

    @Volatile
    var onLinkCancelled: () -> Unit = {}

    @Volatile
    var onLinkFailed: (GartelorError) -> Unit = {}

    @Volatile
    var onNotifications: (List<GartelorNotification>) -> Unit = {}

    /** Placeholder handler; used to tell whether the host installed its own grant handler. */
    internal val defaultOnInGameRewardGrantRequested: (GartelorInGameRewardGrant) -> Unit = {}

    /**
     * invokeOnInGameRewardGrantRequested compares this against the default by reference, so
     * assigning any other lambda, even an empty one, counts as a host handler.
     */
    @Volatile
    var onInGameRewardGrantRequested: (GartelorInGameRewardGrant) -> Unit = defaultOnInGameRewardGrantRequested

    @Volatile
    var onProgressUpdated: (GartelorProgress?) -> Unit = {}

    @Volatile
    var onTaskCompleted: (GartelorTaskCompletion) -> Unit = {}

    @Volatile
    var onBalanceChanged: (GartelorBalanceChange) -> Unit = {}

    @Volatile
    var onError: (GartelorError) -> Unit = {}

    @Volatile
    var onScreenPresented: (GartelorScreen) -> Unit = {}

    @Volatile
    var onScreenDismissed: (GartelorScreen, GartelorInAppScreenResult) -> Unit = { _, _ -> }

    /**
     * Synchronous snapshot. [GartelorStatus.NotInitialized] before the controller seeds.
     */
    val status: GartelorStatus
        get() = controller?.status?.status ?: GartelorStatus.NotInitialized

    /**
     * Live progress snapshot. `null` before [init] completes.
     */
    val progress: GartelorProgress?
        get() = controller?.progressTracker?.progress

    /** The [GartelorConfig.accountId] this session initialized with, or `null` before [init]. */
    internal val currentAccountId: String?
        get() = controller?.config?.accountId

    /**
     * Builds the store from two files under filesDir/datastore, a JSON file and a preferences_pb
     * file, then caches it in sdkPreferencesStore.
     */
    internal fun getOrCreateSdkPreferencesStore(context: Context): PersistentStore =
        sdkPreferencesStore ?: PersistentStore(
            File(context.filesDir, "datastore/link_sdk_preferences.json"),
            File(context.filesDir, "datastore/link_sdk_preferences.preferences_pb"),
            logger,
        ).also { sdkPreferencesStore = it }

    /**
     * Same caching as the preferences store, but its single JSON file is resolved under dataDir
     * rather than filesDir.
     */
    internal fun getOrCreateTrackingEventsStore(context: Context): LinkingStore =
        trackingEventsStore ?: LinkingStore(
            context.dataDir.resolve("datastore/tracking_events.json"),
            logger,
        ).also { trackingEventsStore = it }

    // Warns about traffic meta values that exceed the size limit; it never blocks anything.
    internal fun warnAboutOversizedMeta(config: GartelorConfig, logger: GartelorLogger) {
        // zip pairs each traffic meta key with the collected item at the same index and stops at
        // the shorter list; each item is a pair whose second part is the value. A 200-character
        // value made only of two-byte characters is 400 bytes, so its key is reported even though
        // its length is under 250.
        val oversized = SdkConfigChecks.trafficMetaKeys
            .zip(SdkConfigChecks.collectMetaValues(config))
            .filter { (_, meta) ->
                val value = meta.second
                // Measured in UTF-8 bytes, not UTF-16 chars.
                value != null && value.toByteArray(Charsets.UTF_8).size > 250
            }
            .map { (key, _) -> key }
        // No warning when every value is null or within 250 bytes.
        if (oversized.isEmpty()) return
        // The message lists only key names, never the values themselves.
        warning(
            logger, "Gartelor.Lifecycle",
            "Dropped from the linking link - over 250 UTF-8 bytes: ${oversized.joinToString(", ")}",
        )
    }

    /**
     * Boots the SDK in [initScope].
     */
    fun init(context: Context, config: GartelorConfig, logger: GartelorLogger = GartelorLogger.noOp) {
        // init returns before the controller exists, so API calls made right after it can still
        // see a null controller and report InvalidState. InitializeSdk takes the lock, validates
        // the config and builds the controller.
        initScope.launch { InitializeSdk(logger, context, config) }
    }

    /**
     * Replaces a controller whose scope failed: shuts it down and initializes again with the
     * last config.
     */
    internal suspend fun initGartelor() {
        // Without a context and config from an earlier init there is nothing to rebuild, so it
        // returns silently.
        val context = appContext ?: return
        val config = config ?: return
        // The old controller is shut down before the field is cleared, so until InitializeSdk
        // finishes, public calls see null and report InvalidState.
        controller?.shutDown()
        controller = null
        InitializeSdk(logger, context, config)
    }

    /**
     * Returns the live controller, or reports [GartelorError.InvalidState] and returns `null`
     * when called before [init].
     */
    private suspend fun requireController(): GartelorController? = controller ?: run {
        // Every call made before init logs and reports on its own; the Result of invokeOnError is
        // ignored, so a throwing onError handler does not stop the null return.
        warning(
            logger, "Gartelor.Lifecycle",
            "SDK API called before init()",
        )
        invokeOnError(
            GartelorError.InvalidState(
                message = "Operation not allowed: Gartelor not initialized",
            ),
        )
        null
    }

    /**
     * Unified engagement - the single happy-path entry point.
     *
     * One call routes to the right SDK behavior by [GartelorStatus]:
     * - [GartelorStatus.Eligible] -> starts linking with [GartelorPlacementType.REWARD_HUB].
     * - [GartelorStatus.Linked]   -> opens the Reward Hub.
     * - any other state          -> no-op (debug log), leaving the app in control.
     */
    suspend fun engage(context: Context) {
        // Status is read once, and the branch acts on that snapshot even if the status changes
        // while linking starts or the screen opens.
        val controller = requireController() ?: return
        when (val status = controller.status.status) {
            is GartelorStatus.Eligible -> controller.startLinking(context, GartelorPlacementType.REWARD_HUB)
            is GartelorStatus.Linked -> controller.openInAppScreen(
                context = context,
                screen = GartelorScreen.REWARD_HUB,
                allowedStatuses = setOf(GartelorStatus.Linked::class),
                urlProvider = RewardHubScreenContext,
                openedEvent = RewardHubScreenIdentity,
                closedEvent = RewardHubScreenPreferences,
            )
            else -> debug(
                controller.logger,
                "Gartelor.WebView",
                "engage called but current status is ${status::class.simpleName} - no-op"
            )
        }
    }

    /**
     * Like the other thin wrappers, this does nothing beyond the InvalidState report when no
     * controller exists.
     */
    suspend fun fetchNotifications() {
        requireController()?.fetchNotifications()
    }

    suspend fun startNotificationPolling() {
        requireController()?.startNotificationPolling()
    }

    suspend fun stopNotificationPolling() {
        requireController()?.stopNotificationPolling()
    }

    /**
     * Opens the inline Offer screen.
     */
    suspend fun showOffer(context: Context) {
        // Only Linked is passed as allowed; checking the current status against it is left to
        // openInAppScreen.
        val controller = requireController() ?: return
        controller.openInAppScreen(
            context = context,
            screen = GartelorScreen.OFFER,
            allowedStatuses = setOf(GartelorStatus.Linked::class),
            urlProvider = OfferScreenContext,
            openedEvent = OfferScreenIdentity,
            closedEvent = OfferScreenPreferences,
        )
    }

    /**
     * Opens the inline Reward Hub screen.
     */
    suspend fun showRewardHub(context: Context) {
        // Same arguments as the Linked branch of engage, so both paths open the Reward Hub the
        // same way.
        val controller = requireController() ?: return
        controller.openInAppScreen(
            context = context,
            screen = GartelorScreen.REWARD_HUB,
            allowedStatuses = setOf(GartelorStatus.Linked::class),
            urlProvider = RewardHubScreenContext,
            openedEvent = RewardHubScreenIdentity,
            closedEvent = RewardHubScreenPreferences,
        )
    }

    /**
     * Defaults to the popup placement, while engage always links with the Reward Hub placement.
     */
    suspend fun startLinking(
        context: Context,
        placement: GartelorPlacementType = GartelorPlacementType.POPUP
    ) {
        requireController()?.startLinking(context, placement)
    }

    /**
     * Track an observed app event. No-op when [status] is [GartelorStatus.Disabled].
     */
    @GartelorInternalSdkApi
    suspend fun trackEvent(event: GartelorTrackingEventType) {
        val controller = requireController() ?: return
        // A disabled SDK drops the event silently, without the error report that a missing
        // controller produces.
        if (controller.status.status is GartelorStatus.Disabled) return
        // The when is an expression with no else branch, so each event type needs its own case
        // here; the three popup events carry an empty object.
        val payload = when (event) {
            GartelorTrackingEventType.PopupShow,
            GartelorTrackingEventType.PopupDismiss,
            GartelorTrackingEventType.PopupCtaClick,
                -> buildJsonObject {}
            is GartelorTrackingEventType.PromoLoad ->
                buildJsonObject { put("state", event.state) }
            is GartelorTrackingEventType.PromoClick ->
                buildJsonObject { put("state", event.state) }
            is GartelorTrackingEventType.NotificationsReceive ->
                buildJsonObject {
                    // Example: ids "a" and "b" become {"notification_ids":["a","b"]}; an empty
                    // list gives an empty array.
                    putJsonArray("notification_ids") {
                        event.notificationIds.forEach { add(it) }
                    }
                }
            is GartelorTrackingEventType.NotificationsShow ->
                buildJsonObject {
                    putJsonArray("notification_ids") {
                        event.notificationIds.forEach { add(it) }
                    }
                }
            is GartelorTrackingEventType.NotificationClick ->
                buildJsonObject {
                    put("notification_id", event.notificationId)
                }
            is GartelorTrackingEventType.InGameRewardGrantDelivered ->
                buildJsonObject {
                    put("grant_id", event.grantId)
                }
        }
        // The event's type string is the key and the payload goes with it; what happens next is up
        // to controller.tracker.
        controller.tracker.addEvent(event.type, payload)
    }

    /** Engagement and linking calls of the engine bridge. */
    object InitializationController {
        /**
         * Bridge members named after public calls forward to them and so share their init check
         * and status rules.
         */
        suspend fun engage(context: Context) = Gartelor.engage(context)

        suspend fun startLinking(activity: Context, placementType: GartelorPlacementType) =
            Gartelor.startLinking(activity, placementType)

        suspend fun trackPromoLoad(state: String) = trackEventCoroutine(2, state)

        /**
         * The tracker gets the promo state's ordinal plus one, so the first PromoState constant
         * becomes 1 and the second 2; reordering that enum changes the value passed.
         */
        suspend fun trackPromoClick(state: PromoState) = PromoClickTracker(state.ordinal + 1).invoke()
    }

    /** In-app screen calls of the engine bridge. */
    object ScreenController {
        suspend fun showOffer(context: Context) = Gartelor.showOffer(context)

        suspend fun showRewardHub(context: Context) = Gartelor.showRewardHub(context)
    }

    /** Notification and popup calls of the engine bridge. */
    @OptIn(GartelorInternalSdkApi::class)
    object NotificationController {
        suspend fun startNotificationPolling() = Gartelor.startNotificationPolling()

        suspend fun stopNotificationPolling() = Gartelor.stopNotificationPolling()

        suspend fun fetchNotifications() = Gartelor.fetchNotifications()

        suspend fun trackNotificationsShow(ids: List<String>) =
            trackEvent(GartelorTrackingEventType.NotificationsShow(ids))

        /**
         * Goes through trackEventCoroutine with selector 1 instead of trackEvent, unlike the show
         * and popup calls beside it.
         */
        suspend fun trackNotificationClick(id: String) = trackEventCoroutine(1, id)

        suspend fun trackPopupShow() = trackEvent(GartelorTrackingEventType.PopupShow)

        suspend fun trackPopupCtaClick() = trackEvent(GartelorTrackingEventType.PopupCtaClick)

        suspend fun trackPopupDismiss() = trackEvent(GartelorTrackingEventType.PopupDismiss)
    }

    /** In-game reward calls of the engine bridge. */
    object InGameAds {
        suspend fun trackRewardGrantDelivered(grantId: String) = trackEventCoroutine(0, grantId)
    }

    /** Runs [block] on the main thread, capturing any failure in the result. */
    private suspend fun dispatch(block: () -> Unit): Result<Unit> =
        withContext(Dispatchers.Main) { runCatching { block() } }

    /**
     * Each invokeOn helper returns the Result so the controller-side caller decides whether a
     * failing host callback matters.
     */
    internal suspend fun invokeOnStatusChanged(status: GartelorStatus): Result<Unit> = dispatch {
        onStatusChanged(status)
    }

    internal suspend fun invokeOnRawReasonChanged(status: GartelorStatus): Result<Unit> = dispatch {
        onRawReasonChanged(status)
    }

    internal suspend fun invokeOnLinkCompleted(linkedAt: String): Result<Unit> = dispatch {
        onLinkCompleted(linkedAt)
    }

    internal suspend fun invokeOnLinkCancelled(): Result<Unit> = dispatch {
        onLinkCancelled()
    }

    internal suspend fun invokeOnLinkFailed(error: GartelorError): Result<Unit> = dispatch {
        onLinkFailed(error)
    }

    internal suspend fun invokeOnNotifications(notifications: List<GartelorNotification>): Result<Unit> = dispatch {
        onNotifications(notifications)
    }

    /** Returns `true` when a host-installed handler (not the default one) received the grant. */
    internal suspend fun invokeOnInGameRewardGrantRequested(grant: GartelorInGameRewardGrant): Boolean {
        // Starts as the default so the method returns false if the block never runs.
        var handler: (GartelorInGameRewardGrant) -> Unit = defaultOnInGameRewardGrantRequested
        dispatch {
            // The handler is read on the main thread and stored before it is called, so a handler
            // that throws still counts as installed and the method returns true; that exception is
            // lost with the ignored Result.
            handler = onInGameRewardGrantRequested
            handler(grant)
        }
        // Reference comparison, so the result depends only on which lambda was installed, not on
        // what it did.
        return handler !== defaultOnInGameRewardGrantRequested
    }

    internal suspend fun invokeOnProgressUpdated(progress: GartelorProgress?): Result<Unit> = dispatch {
        onProgressUpdated(progress)
    }

    internal suspend fun invokeOnTaskCompleted(completion: GartelorTaskCompletion): Result<Unit> = dispatch {
        onTaskCompleted(completion)
    }

    internal suspend fun invokeOnBalanceChanged(change: GartelorBalanceChange): Result<Unit> = dispatch {
        onBalanceChanged(change)
    }

    /**
     * requireController calls this for every API call made before init.
     */
    internal suspend fun invokeOnError(error: GartelorError): Result<Unit> = dispatch {
        onError(error)
    }

    internal suspend fun invokeOnScreenPresented(screen: GartelorScreen): Result<Unit> = dispatch {
        onScreenPresented(screen)
    }

    internal suspend fun invokeOnScreenDismissed(
        screen: GartelorScreen,
        result: GartelorInAppScreenResult
    ): Result<Unit> = dispatch {
        onScreenDismissed(screen, result)
    }
}
