/*
 * Wraps the process-wide Gartelor singleton in one of two modes. A live core, built by the
 * internal constructor, installs the stores and callback forwarding at once, then initializes in
 * the given scope and registers the lifecycle observer. A core from disabled() keeps the failure,
 * reports Disabled, has no event tracker, and each suspend call returns without touching Gartelor.
 * The constructor returns before initialization finishes, so callers can see a null controller for
 * a while.
 */
package co.gartelor.link.core

import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import co.gartelor.link.api.GartelorLink
import co.gartelor.link.api.TrackingEventsQueue
import co.gartelor.link.core.manager.SdkLifecycleObserver
import co.gartelor.link.tracking.ScreenEventFactory
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorPlacementType
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.InitializeSdk
import co.gartelor.sdk.api.debug
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AnalyticsEventQueue
import unnamed.IdentifierResolver
import unnamed.PersistentStore
import unnamed.ResolveOptions
import unnamed.SdkScreenState
import unnamed.StatusResolverBase

/** The link face's view of the status. */
class StatusView internal constructor(private val read: () -> GartelorStatus) {
    /**
     * Calls the lambda on every read, so the value follows the current status instead of a
     * snapshot taken at construction.
     */
    val value: GartelorStatus get() = read()
}

/** Placement ids of the screens; a negative popup turns the automatic linking popup off. */
data class Placements(val offer: Int = 0, val rewardHub: Int = 0, val popup: Int = -1)

/**
 * The link face's core: the same controller as [Gartelor]'s. It hands the link face's stores to
 * the SDK, forwards the SDK's callbacks to [GartelorLink], initializes through [InitializeSdk]
 * and registers the [SdkLifecycleObserver].
 */
class LinkCore private constructor(
    val config: GartelorConfig?,
    private val disabledBy: Throwable?,
) {
    /**
     * Always the defaults (offer 0, rewardHub 0, popup -1), so the automatic linking popup stays
     * off.
     */
    val placements = Placements()

    val status = StatusView { if (disabledBy != null) GartelorStatus.Disabled else Gartelor.status }

    /**
     * Null on a disabled core, and also while Gartelor.controller is still null.
     */
    internal val eventTracker: AnalyticsEventQueue? get() = if (disabledBy != null) null else Gartelor.controller?.tracker

    /**
     * The live constructor leaves disabledBy null. The steps up to the launch run synchronously,
     * so the stores and handlers are in place before the coroutine calls InitializeSdk.
     */
    internal constructor(
        config: GartelorConfig,
        advertiserPackageName: String,
        context: Context,
        dataProvider: PersistentStore,
        eventStore: TrackingEventsQueue,
        advertisingIdProvider: (Context, StatusResolverBase) -> IdentifierResolver,
        scope: CoroutineScope,
        logger: GartelorLogger,
    ) : this(config, null) {
        Gartelor.sdkPreferencesStore = dataProvider
        Gartelor.trackingEventsStore = eventStore.eventStore
        forwardCallbacks()
        debug(logger, "GartelorLink.Lifecycle", "Starting the core for $advertiserPackageName")
        // Runs asynchronously: the advertising id lookup, initialization and observer registration
        // all finish after the constructor has returned.
        scope.launch {
            // Without an advertising id from the host, the core looks it up itself.
            val gaid = config.gaid ?: advertisingIdProvider(context.applicationContext, StatusResolverBase(dataProvider))
                .resolveGaid(ResolveOptions(autoResolveGaid = true))
            // Only gaid changes in the copy, so the resolved id replaces a null one and a
            // host-given id passes through unchanged.
            InitializeSdk(logger, context, config.copy(gaid = gaid))
            // If initialization left no controller, no lifecycle observer is registered.
            val controller = Gartelor.controller ?: return@launch
            val observer = SdkLifecycleObserver(
                context, scope, controller, controller.syncManager, controller.tracker, controller, logger,
            )
            // ProcessLifecycleOwner's lifecycle only accepts observers on the main thread, hence
            // the switch away from the scope's dispatcher.
            withContext(Dispatchers.Main) { ProcessLifecycleOwner.get().lifecycle.addObserver(observer) }
        }
    }

    /**
     * Overwrites any handlers already set on Gartelor, so GartelorLink receives every SDK callback
     * from then on.
     */
    private fun forwardCallbacks() {
        Gartelor.onStatusChanged = { GartelorLink.onStatusChanged(it) }
        Gartelor.onError = { GartelorLink.onError(it) }
        Gartelor.onNotifications = { GartelorLink.onNotifications(it) }
        Gartelor.onLinkCompleted = { GartelorLink.onLinkCompleted(it) }
        Gartelor.onLinkCancelled = { GartelorLink.onLinkCancelled() }
        Gartelor.onLinkFailed = { GartelorLink.onLinkFailed(it) }
        Gartelor.onScreenPresented = { GartelorLink.onScreenPresented(it) }
        Gartelor.onScreenDismissed = { screen, result -> GartelorLink.onScreenDismissed(screen, result) }
    }

    /**
     * This call and the other pass-through calls below do nothing on a disabled core.
     */
    suspend fun engage(context: Context) {
        if (disabledBy == null) Gartelor.engage(context)
    }

    suspend fun startLinking(context: Context, placement: GartelorPlacementType) {
        if (disabledBy == null) Gartelor.startLinking(context, placement)
    }

    /** Opens [type] when the status is one of [statuses]; [placement] names where it was asked for. */
    internal suspend fun showScreen(
        context: Context,
        type: GartelorScreen,
        statuses: Set<KClass<out GartelorStatus>>,
        placement: Int,
        screenFactory: (SdkScreenState) -> String?,
        eventFactory: ScreenEventFactory,
    ) {
        // A disabled core returns silently; only a missing controller reports an error.
        if (disabledBy != null) return
        // Also reached when a screen is asked for before the constructor's launch has finished
        // initializing.
        val controller = Gartelor.controller ?: run {
            Gartelor.invokeOnError(GartelorError.InvalidState("Operation not allowed: Gartelor not initialized"))
            return
        }
        debug(controller.logger, "GartelorLink.WebView", "$type requested from placement $placement")
        controller.openInAppScreen(context, type, statuses, screenFactory, eventFactory.opened, eventFactory.closed)
    }

    suspend fun fetchNotifications() {
        if (disabledBy == null) Gartelor.fetchNotifications()
    }

    suspend fun startNotificationPolling() {
        if (disabledBy == null) Gartelor.startNotificationPolling()
    }

    suspend fun stopNotificationPolling() {
        if (disabledBy == null) Gartelor.stopNotificationPolling()
    }

    companion object {
        /**
         * Null config with the cause kept; disabledBy being non-null is what every guard above
         * tests.
         */
        internal fun disabled(cause: Throwable) = LinkCore(null, cause)
    }
}
