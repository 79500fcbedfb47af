/*
 * Starts the SDK in the background and forwards public calls to a LinkCore once one has been
 * created. init launches initialize on initScope, which checks the API level, builds a
 * TrackingEventsQueue and a LinkCore over storage providers created once and shared, stores the
 * core under the mutex, and may start popup linking. Every public suspend call first goes through
 * requireCore, which reports an error and returns null until a core exists. The internal invokeOn
 * helpers run the host's volatile callbacks on the main dispatcher and return any exception as a
 * Result.
 */
package co.gartelor.link.api

import android.content.Context
import android.os.Build

import androidx.datastore.preferences.preferencesDataStoreFile

import co.gartelor.link.core.LinkCore
import co.gartelor.sdk.api.GartelorError as GartelorLinkError
import co.gartelor.sdk.api.GartelorInAppScreenResult as InAppScreenResult
import co.gartelor.sdk.api.GartelorInternalSdkApi as InternalSdkApi
import co.gartelor.sdk.api.GartelorPlacementType as PlacementType
import co.gartelor.sdk.api.GartelorScreen as InAppScreenType
import co.gartelor.sdk.api.GartelorStatus as Status
import co.gartelor.sdk.api.GartelorTrackingEventType as TrackingEventType
import unnamed.PromoState
import co.gartelor.sdk.api.warning

import kotlin.jvm.Volatile
import kotlin.reflect.KClass

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import co.gartelor.link.storage.DataStoreProvider

import co.gartelor.link.tracking.OfferEventFactory
import co.gartelor.link.tracking.OfferScreenFactory
import co.gartelor.link.tracking.RewardHubEventFactory
import co.gartelor.link.tracking.RewardHubScreenFactory
import co.gartelor.link.tracking.TrackingEventsStore

object GartelorLink {
    /**
     * Null until initialize stores a core. Volatile so that the unlocked reads in requireCore and
     * currentAccountId see the latest write.
     */
    @Volatile
    private var core: LinkCore? = null
    @Volatile
    private var dataStoreProvider: DataStoreProvider? = null
    @Volatile
    private var eventsProvider: TrackingEventsStore? = null
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others. The core and
     * the event queue also receive this scope.
     */
    internal var initScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val mutex = Mutex()
    /**
     * Compared against MIN_SUPPORTED_SDK_INT in initialize. It is internal and mutable, so code in
     * this module can replace it.
     */
    internal var currentSdkInt: Int = Build.VERSION.SDK_INT

    /**
     * API level 25 (Android 7.1). Any lower level gets a disabled core.
     */
    internal const val MIN_SUPPORTED_SDK_INT = Build.VERSION_CODES.N_MR1

    /**
     * Replaced in initialize, first by the logger passed to init and then by AndroidLogger when
     * config.debug is set.
     */
    @Volatile
    var logger: GartelorLogger = GartelorLogger.noOp
        private set

    @Volatile
    var onStatusChanged: ((Status) -> Unit) = { }

    @Volatile
    var onNotifications: (List<LinkNotification>) -> Unit = { }

    @Volatile
    var onLinkCompleted: (accountId: String) -> Unit = { }

    @Volatile
    var onLinkCancelled: () -> Unit = { }

    @Volatile
    var onLinkFailed: (GartelorLinkError) -> Unit = { }

    @Volatile
    var onError: (GartelorLinkError) -> Unit = { }

    @Volatile
    var onScreenPresented: (InAppScreenType) -> Unit = {}
    @Volatile
    var onScreenDismissed: (InAppScreenType, InAppScreenResult) -> Unit = { _, _ -> }

    /**
     * Null before a core exists, and also when the core's config has no account id.
     */
    internal val currentAccountId: String?
        get() = core?.config?.accountId

    /**
     * Created at most once under the object lock, so the first context passed in decides the file.
     * DataStore allows only one active instance per file in a process.
     */
    private fun getOrCreateDataStoreProvider(context: Context): DataStoreProvider {
        return synchronized(this) {
            dataStoreProvider ?: DataStoreProvider(context.preferencesDataStoreFile("link_sdk_preferences")).also {
                dataStoreProvider = it
            }
        }
    }

    /**
     * The events file sits under the app data directory. Context.dataDir needs API 24, which is
     * below the minimum that is enforced.
     */
    private fun getOrCreateEventsProvider(context: Context): TrackingEventsStore {
        return synchronized(this) {
            eventsProvider ?: TrackingEventsStore(context.dataDir.resolve("datastore/tracking_events.json")).also {
                eventsProvider = it
            }
        }
    }

    suspend fun engage(context: Context) {
        val core = requireCore() ?: return
        core.engage(context)
    }

    suspend fun fetchNotifications() {
        val core = requireCore() ?: return
        core.fetchNotifications()
    }

    /**
     * Returns at once. Calls made before initialize finishes find no core and fire onError with
     * InvalidState. Calling it again runs initialize again, which replaces the core.
     */
    fun init(
        context: Context,
        config: Config,
        logger: GartelorLogger = GartelorLogger.noOp
    ) {
        initScope.launch {
            initialize(logger, config, context)
        }
    }

    suspend fun showOffer(context: Context) {
        val core = requireCore() ?: return
        // Passes a status set containing only Linked, together with the offer placement and the
        // offer factories. showRewardHub differs only in the REWARD_HUB values.
        core.showScreen(
            context,
            InAppScreenType.OFFER,
            setOf<KClass<out Status>>(Status.Linked::class),
            core.placements.offer,
            OfferScreenFactory,
            OfferEventFactory
        )
    }

    suspend fun showRewardHub(context: Context) {
        val core = requireCore() ?: return
        core.showScreen(
            context,
            InAppScreenType.REWARD_HUB,
            setOf<KClass<out Status>>(Status.Linked::class),
            core.placements.rewardHub,
            RewardHubScreenFactory,
            RewardHubEventFactory
        )
    }

    /**
     * Defaults to the POPUP placement, the same one initialize uses when it starts linking on its
     * own.
     */
    suspend fun startLinking(context: Context, placement: PlacementType = PlacementType.POPUP) {
        val core = requireCore() ?: return
        core.startLinking(context, placement)
    }

    suspend fun startNotificationPolling() {
        val core = requireCore() ?: return
        core.startNotificationPolling()
    }

    suspend fun stopNotificationPolling() {
        val core = requireCore() ?: return
        core.stopNotificationPolling()
    }

    @InternalSdkApi
    suspend fun trackEvent(event: TrackingEventType) {
        val core = requireCore() ?: return
        val isDisabledStatus = core.status.value is Status.Disabled
        // In case sdk is disabled, do not track events
        if (isDisabledStatus) return
        // The when must cover every event type, so a new event type needs a branch here. For
        // example, NotificationsReceive with ids x and y becomes {"notification_ids":["x","y"]}.
        val eventProperties = when (event) {
            is TrackingEventType.PromoLoad -> buildJsonObject {
                put("state", event.state)
            }
            is TrackingEventType.PromoClick -> buildJsonObject {
                put("state", event.state)
            }
            is TrackingEventType.NotificationsReceive -> buildJsonObject {
                putJsonArray("notification_ids") {
                    event.notificationIds.forEach { add(it) }
                }
            }
            is TrackingEventType.NotificationsShow -> buildJsonObject {
                putJsonArray("notification_ids") {
                    event.notificationIds.forEach { add(it) }
                }
            }
            is TrackingEventType.NotificationClick -> buildJsonObject {
                put("notification_id", event.notificationId)
            }
            is TrackingEventType.InGameRewardGrantDelivered -> buildJsonObject {
                put("grant_id", event.grantId)
            }
            // The popup events carry no properties and are sent as an empty JSON object.
            TrackingEventType.PopupCtaClick,
                TrackingEventType.PopupDismiss,
                TrackingEventType.PopupShow -> buildJsonObject { }
        }
        // If the core has no tracker, the event is dropped without any error.
        core.eventTracker?.addEvent(event.type, eventProperties)
    }

    /**
     * Sets up all SDK components. Failures leave a disabled core in place and are
     * reported through [onError].
     */
    private suspend fun initialize(
        logger: GartelorLogger,
        config: Config,
        context: Context
    ) {
        // Set first so that the version check below can already log through it.
        this.logger = logger

        try {
            // For example, on API 24 the check 24 < 25 holds, so a disabled core is stored and
            // onError receives UnsupportedVersion(24).
            if (currentSdkInt < MIN_SUPPORTED_SDK_INT) {
                val error = IllegalStateException("API not supported")
                mutex.withLock {
                    core = disabledCore(error)
                }
                logger.error("GartelorLink.initialize", "Unsupported Android version: $currentSdkInt", error)
                invokeOnError(GartelorLinkError.UnsupportedVersion(currentSdkInt))
                return
            }
        } catch (e: Exception) {
            logger.error("GartelorLink.initialize", "Error checking Android version", e)
            invokeOnError(GartelorLinkError.InvalidState(e.message ?: "Unknown error checking Android version"))
            return
        }

        try {
            // logger must be setup again now that we have access to the config
            if (config.debug) {
                // With debug on, AndroidLogger replaces whatever logger was passed to init.
                this.logger = AndroidLogger
            }

            val coreConfig = config.toCoreConfig()
            // A null package name throws IllegalArgumentException. The first catch below turns it
            // into a disabled core and an InvalidState error.
            val advertiserPackageName = config.advertiserPackageName
                ?: throw IllegalArgumentException("Advertiser package name not provided")
            // The queue must exist before the core, which takes it as its event store. The queue
            // is then attached to the core's tracker before the core is stored.
            val eventStore = TrackingEventsQueue(
                eventStore = getOrCreateEventsProvider(context),
                scope = initScope,
                logger = LoggerAdapter(this.logger)
            )

            val coreInstance = LinkCore(
                config = coreConfig,
                advertiserPackageName = advertiserPackageName,
                context = context,
                dataProvider = getOrCreateDataStoreProvider(context),
                eventStore = eventStore,
                advertisingIdProvider = advertisingIdProvider,
                scope = initScope,
                logger = LoggerAdapter(this.logger)
            )

            // Connect the event store to the core's tracker
            eventStore.attachProcessor(coreInstance.eventTracker)
            // The lock makes core writes from overlapping initialize runs happen one after
            // another.
            mutex.withLock {
                core = coreInstance
            }

            val initialStatus = coreInstance.status.value
            // Linking starts on its own only when the status is not Linked and the popup placement
            // is zero or more. For example, a popup value of -1 skips this.
            if (initialStatus !is Status.Linked && coreInstance.placements.popup >= 0) {
                coreInstance.startLinking(context, PlacementType.POPUP)
            }
        } catch (e: IllegalArgumentException) {
            mutex.withLock {
                core = disabledCore(e)
            }
            this.logger.error("GartelorLink.initialize", "Required configuration not provided", e)
            invokeOnError(GartelorLinkError.InvalidState(e.message ?: "Required configuration not provided"))
        } catch (e: Exception) {
            mutex.withLock {
                core = disabledCore(e)
            }
            this.logger.error("GartelorLink.initialize", "Initialization failed", e)
            invokeOnError(GartelorLinkError.ConnectionFailure(e.message ?: "Initialization failed"))
        }
    }

    /**
     * This calls onError directly rather than through dispatch. The callback therefore runs on the
     * caller's thread, and anything it throws reaches the caller.
     */
    private fun requireCore(): LinkCore? {
        return core ?: run {
            logger.warning("GartelorLink.Lifecycle", "SDK API called before init()")
            onError(GartelorLinkError.InvalidState("Operation not allowed: GartelorLink not initialized"))
            null
        }
    }

    // Runs a callback on the main thread and reports its outcome as a Result
    private suspend fun dispatch(block: () -> Unit): Result<Unit> =
        withContext(Dispatchers.Main) { runCatching { block() } }

    /**
     * Like every invokeOn helper, this returns the Result from dispatch. Callers may ignore it.
     */
    internal suspend fun invokeOnStatusChanged(status: Status) = dispatch {
        onStatusChanged(status)
    }

    internal suspend fun invokeOnError(error: GartelorLinkError) = dispatch {
        onError(error)
    }

    internal suspend fun invokeOnNotifications(notifications: List<LinkNotification>) = dispatch {
        onNotifications(notifications)
    }

    internal suspend fun invokeOnLinkCompleted(linkedAt: String) = dispatch {
        onLinkCompleted(linkedAt)
    }

    internal suspend fun invokeOnLinkCancelled() = dispatch {
        onLinkCancelled()
    }

    internal suspend fun invokeOnLinkFailed(error: GartelorLinkError) = dispatch {
        onLinkFailed(error)
    }

    internal suspend fun invokeOnScreenPresented(type: InAppScreenType) = dispatch {
        onScreenPresented(type)
    }
    internal suspend fun invokeOnScreenDismissed(type: InAppScreenType, result: InAppScreenResult) = dispatch {
        onScreenDismissed(type, result)
    }
}
