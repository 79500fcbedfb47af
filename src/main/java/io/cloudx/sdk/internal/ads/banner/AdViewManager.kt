/*
 * Runs one banner or MREC ad unit inside one ad view, from load to destroy. A load first tries to
 * adopt a fill parked in the unit's shared coordinator and otherwise asks the ad loader. The
 * result is swapped into the view, replacing and destroying the shown banner, and that banner's
 * event observers run in a child scope that is cancelled at the next swap. Refresh timing comes
 * from live config flows mirrored into state flows, plus a timer that counts only while the view
 * is visible and no inline video holds it. On destroy, an unshown transferable banner may be
 * parked in the coordinator again instead of destroyed.
 */
package io.cloudx.sdk.internal.ads.banner

import android.view.View
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.ads.fullscreen.PreloadDepositDecision
import io.cloudx.sdk.internal.ads.fullscreen.preloadDepositDecision
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/** Where a banner's view goes: the ad view that shows it. */
internal interface CXAdViewContainer {
    /**
     * CXAdView's implementation first removes the view from any parent it still has, so a view
     * rebound from another container can be added here.
     */
    fun onAdd(view: View)
    fun onRemove(view: View)
}

/** The width an adaptive banner request asks for. */
internal data class AdaptiveBannerRequest(val widthDp: Int)

/**
 * A banner fill that can move between ad views; in swapIn a refresh hold from the wrapper pauses
 * the timer only when suspendsRefreshWhileDisplayed is true.
 */
internal interface AdViewWrapper : TransferableFillWrapper {
    val suspendsRefreshWhileDisplayed: Boolean
    val event: SharedFlow<AdViewWrapperEvent>
    val loadedAtUptimeMs: Long
    override val deadline: BidDeadline

    /**
     * AdViewManager passes a callback here that sets or clears its inline-video hold.
     */
    fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?)
    /**
     * Called on an adopted parked fill before use, so the fill draws into this manager's view and
     * not the one it was loaded for.
     */
    fun rebindAdViewContainer(adViewContainer: CXAdViewContainer)
    fun attachToAdViewContainer()
    /**
     * May be called more than once for one banner: on each switch to visible, and right after
     * attach when the view is already visible.
     */
    fun onVisibleInAdViewContainer()
}

internal sealed class AdViewWrapperEvent {
    abstract val ad: CloudXAd

    data class Load(override val ad: CloudXAd) : AdViewWrapperEvent()
    data class Error(override val ad: CloudXAd, val error: CloudXError) : AdViewWrapperEvent()
    data class Impression(override val ad: CloudXAd) : AdViewWrapperEvent()
    data class RevenuePaid(override val ad: CloudXAd) : AdViewWrapperEvent()
    data class Click(override val ad: CloudXAd) : AdViewWrapperEvent()
    data class Show(override val ad: CloudXAd) : AdViewWrapperEvent()
    data class Hide(override val ad: CloudXAd) : AdViewWrapperEvent()
    data class Collapsed(override val ad: CloudXAd) : AdViewWrapperEvent()
    data class Expanded(override val ad: CloudXAd) : AdViewWrapperEvent()
}

/** Runs tasks one at a time, in order, each through [dispatch]; a failing task is reported, not thrown. */
internal class SerialLifecycleExecutor(
    private val dispatch: (() -> Unit) -> Unit,
    private val onError: (Throwable) -> Unit,
) {
    /**
     * Both fields are guarded by the queue's lock; running stays true from the first enqueue until
     * a drain finds the queue empty.
     */
    private val queue = ArrayDeque<() -> Unit>()
    private var running = false

    /**
     * Only the call that flips running from false schedules a drain; calls made while a drain runs
     * just enqueue, and that same drain loop picks them up in order.
     */
    fun execute(task: () -> Unit) {
        synchronized(queue) {
            queue.addLast(task)
            if (running) return
            running = true
        }
        dispatch(::drain)
    }

    private fun drain() {
        while (true) {
            val task = synchronized(queue) {
                // Clearing running under the same lock as the empty check means a task added right
                // after still sees running false and schedules its own drain, so no task is left
                // waiting.
                queue.removeFirstOrNull() ?: run { running = false; return }
            }
            // A throwing task goes to onError and the loop goes on with the next task.
            try {
                task()
            } catch (e: Throwable) {
                onError(e)
            }
        }
    }
}

/** An ad view unit's refresh settings, as the live config has them. */
internal class AdViewLiveSettings(private val configStore: ConfigStore, private val adUnit: Config.AdUnit.AdView) {
    /**
     * Each config snapshot maps to this unit's AdView entry; when the id is missing or is not an
     * AdView, the unit given at construction is used instead.
     */
    private fun live(): Flow<Config.AdUnit.AdView> =
        configStore.snapshots.map { it.config.adUnits[adUnit.id] as? Config.AdUnit.AdView ?: adUnit }

    /**
     * Integer division truncates the value, so 30500 ms becomes 30; distinctUntilChanged drops
     * repeats caused by unrelated config changes.
     */
    fun refreshSeconds(): Flow<Int> = live().map { it.refreshRateMillis / 1000 }.distinctUntilChanged()

    fun autoRefreshDisabled(): Flow<Boolean> = live().map { it.autoRefreshDisabled }.distinctUntilChanged()
}

/**
 * Waits out a refresh delay; the time counts only while the banner is visible and no inline
 * video holds the refresh.
 */
internal class BannerRefreshTimer(private val visible: StateFlow<Boolean>, private val held: StateFlow<Boolean>) {
    @Volatile
    var isAutoRefreshEnabled = true

    /**
     * Waits until visible, then until unheld, then sleeps at most 250 ms, and counts that step
     * only if the banner is still visible and unheld when it wakes. For 600 ms of steady
     * visibility the steps are 250, 250 and 100; a step cut short by hiding is not counted, so
     * wall time can exceed ms. A value of zero or less returns at once.
     */
    suspend fun awaitTimeout(ms: Long) {
        var left = ms
        while (left > 0) {
            visible.first { it }
            held.first { !it }
            val step = minOf(left, STEP_MS)
            delay(step)
            if (visible.value && !held.value) left -= step
        }
    }

    private companion object {
        const val STEP_MS = 250L
    }
}

/**
 * One banner or MREC ad unit in one ad view: loads a banner, swaps it into the view, refreshes it
 * on the live refresh rate, and tells the listener what the banner does.
 */
internal class AdViewManager(
    val adUnitId: String,
    private val adType: AdType,
    loadRouter: AdLoader<AdViewWrapper>,
    private val bannerVisibility: StateFlow<Boolean>,
    refreshTimeSeconds: Int,
    refreshTimeSecondsFlow: () -> Flow<Int>,
    autoRefreshDisabled: Boolean,
    autoRefreshDisabledFlow: () -> Flow<Boolean>,
    metricsTracker: MetricsTelemetryTracker,
    private val optimisticLoadingEnabledProvider: () -> Boolean,
    private val isTransferFillEnabled: Boolean,
    private val isTransferFillEnabledSupplier: () -> Boolean,
    private val fillSourceNotifier: BroadcastFillSourceNotifier,
    private val liveSettings: () -> AdUnitLiveSettings,
    private val filledView: CXAdViewContainer,
    val timeProvider: TimeProviderService = TimeProviderService(),
) {
    val logger: CloudXLogger = CXLogger.forAdUnit("AdViewManager", adUnitId)
    val adLoader: AdLoader<AdViewWrapper> = loadRouter
    val metricsTelemetryTracker: MetricsTelemetryTracker = metricsTracker
    /**
     * Config collectors, loads and refresh loops all run here; destroy cancels this scope last.
     */
    private val scope = ThreadUtils.createMainScope("AdViewManager")
    /**
     * The coordinator is shared by every manager with this ad unit id in the process, so parked
     * fills and the publisher-load token are shared too.
     */
    private val coordinator = AdUnitCoordinators.forAdUnit(adUnitId)

    @Volatile var listener: CloudXAdViewListener? = null
    @Volatile var revenueListener: CloudXAdRevenueListener? = null

    /**
     * Set only by swapIn; cleared by destroyCurrentBanner, or by destroy when the banner is
     * parked.
     */
    @Volatile
    var currentBanner: LoadedAd<AdViewWrapper>? = null
        private set
    /**
     * Child scope holding the current banner's observers.
     */
    private var bannerScope: CoroutineScope? = null
    /** The shown banner's wrapper when it had impressed before this manager adopted it. */
    var impressedBeforeAttachWrapper: AdViewWrapper? = null
        private set
    private var refreshJob: Job? = null

    /**
     * These start from the constructor values and follow the live flows once the collectors in
     * init emit.
     */
    private val refreshSeconds = MutableStateFlow(refreshTimeSeconds)
    private val serverDisabled = MutableStateFlow(autoRefreshDisabled)
    private val inlineVideo = MutableStateFlow(false)
    val bannerRefreshTimer = BannerRefreshTimer(bannerVisibility, inlineVideo)
    val inlineVideoActive: Boolean get() = inlineVideo.value
    /**
     * When true, startAutoRefresh asks for an immediate load instead of a wait; it is reset after
     * that restart.
     */
    var emptiedWhileStopped = false
    var isDestroyed = false
        private set

    init {
        scope.launch { refreshTimeSecondsFlow().collect { refreshSeconds.value = it } }
        scope.launch { autoRefreshDisabledFlow().collect { serverDisabled.value = it } }
        // A StateFlow collector gets the current value once and then only changes, so swapIn
        // signals visibility itself for a banner attached while already visible.
        scope.launch {
            bannerVisibility.collect { visible -> if (visible) currentBanner?.wrapper?.onVisibleInAdViewContainer() }
        }
    }

    /**
     * Never below one second: 0 gives 1000 ms, and 30 gives 30000 ms.
     */
    fun refreshDelayMillis(): Long = refreshSeconds.value.coerceAtLeast(1) * 1000L

    /** True, and the refresh stops, once the server turned this unit's auto-refresh off. */
    fun stopIfServerDisabled(): Boolean {
        if (!serverDisabled.value) return false
        logger.i("Auto-refresh is disabled for this ad unit by the server")
        return true
    }

    /** Loads a banner now; with auto-refresh on, keeps refreshing it. */
    fun load() {
        // A destroyed manager ignores loads. With both the app and the server allowing refresh,
        // the refresh loop starts with an immediate load; otherwise a single load runs.
        if (isDestroyed) return
        if (bannerRefreshTimer.isAutoRefreshEnabled && !serverDisabled.value) startRefreshLoop(loadImmediately = true)
        else scope.launch { loadBanner() }
    }

    fun startRefreshLoop(loadImmediately: Boolean) {
        // The previous loop is cancelled first, so refreshJob tracks the only loop started through
        // here.
        refreshJob?.cancel()
        refreshJob = scope.launch { runRefreshLoop(this@AdViewManager, loadImmediately) }
    }

    fun startAutoRefresh() {
        bannerRefreshTimer.isAutoRefreshEnabled = true
        // Does nothing while a loop is active or after destroy; it loads at once only when no
        // banner is shown or the view was emptied while refresh was stopped.
        if (refreshJob?.isActive != true && !isDestroyed) {
            startRefreshLoop(loadImmediately = emptiedWhileStopped || currentBanner == null)
            emptiedWhileStopped = false
        }
    }

    fun stopAutoRefresh() {
        bannerRefreshTimer.isAutoRefreshEnabled = false
        refreshJob?.cancel()
        refreshJob = null
    }

    /** One load: a parked fill of this unit first, else an auction; the loaded banner replaces the shown one. */
    suspend fun loadBanner() {
        // A null token means another load of this ad unit holds it; then this call only logs. The
        // finally block releases the token on success, failure or cancellation.
        val token = coordinator.tryBeginPublisherLoad(1) ?: return logger.w("A banner load is already running")
        try {
            val adopted = adoptParkedFill()
            // An adopted fill skips the auction. Otherwise a Blocking outcome already holds the
            // result, and an InFlight one is awaited.
            val result = adopted?.let { CXResult.Success(it) } ?: when (val outcome = adLoader.loadOrOptimistic(scope, timeProvider.elapsedRealtime())) {
                is OptimisticOutcome.Blocking -> outcome.result
                is OptimisticOutcome.InFlight -> outcome.result.await()
            }
            // When destroy ran during the load, a loaded banner goes back to the loader instead of
            // being shown, and the listener hears nothing.
            if (isDestroyed) return (result as? CXResult.Success)?.value?.let { adLoader.release(it) } ?: Unit
            when (result) {
                is CXResult.Success -> {
                    coordinator.onPublisherLoadSuccess()
                    fillSourceNotifier.notifyFillSource(adUnitId, if (adopted != null) "parked" else "auction")
                    // impressedBeforeAttach is true only for an adopted fill whose wrapper had
                    // already fired its impression.
                    swapIn(result.value, impressedBeforeAttach = adopted?.wrapper?.didFireImpression == true)
                    listener?.onAdLoaded(result.value.ad)
                }
                is CXResult.Failure -> listener?.onAdLoadFailed(adUnitId, result.error)
            }
        } finally {
            token.finish()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun adoptParkedFill(): LoadedAd<AdViewWrapper>? {
        // Returns null when transfer fill is off now or the coordinator has no uncommitted entry
        // of this ad type.
        if (!isTransferFillEnabledSupplier()) return null
        val entry = coordinator.adoptUncommitted(adType) ?: return null
        val wrapper = entry.wrapper as AdViewWrapper
        wrapper.rebindAdViewContainer(filledView)
        // An entry that is not Loaded falls back to CLOUDX_AUCTION as its origin and has no
        // winning bidder name.
        return LoadedAd(
            wrapper, wrapper.currentAdSnapshot,
            AdLoadTelemetry(entry.auctionContext, entry.auctionPayload, entry.mediatorAttemptPayload, entry.source),
            (entry as? FillEntry.Loaded)?.adOrigin ?: AdOrigin.CLOUDX_AUCTION,
            (entry as? FillEntry.Loaded)?.winningBidderWireName,
        )
    }

    private fun swapIn(banner: LoadedAd<AdViewWrapper>, impressedBeforeAttach: Boolean) {
        // The old banner and its observers go first, so at most one banner is attached to the view
        // at a time.
        destroyCurrentBanner()
        currentBanner = banner
        impressedBeforeAttachWrapper = banner.wrapper.takeIf { impressedBeforeAttach }
        // A hold sets the inline-video flag only for a wrapper that suspends refresh while
        // displayed; a release always clears it.
        banner.wrapper.setRefreshSuspensionListener { held -> if (held && banner.wrapper.suspendsRefreshWhileDisplayed) inlineVideo.value = true else if (!held) inlineVideo.value = false }
        // The SupervisorJob is a child of the manager scope's job, so destroy cancels it with the
        // scope, while one failing observer does not cancel the others.
        val bannerJobs = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
        bannerScope = bannerJobs
        // Observers get the winning bidder's wire name, or the ad's network name when there is
        // none.
        bannerJobs.observeBannerEvents(banner, this, impressedBeforeAttach, banner.winningBidderWireName ?: banner.ad.networkName)
        banner.wrapper.attachToAdViewContainer()
        if (bannerVisibility.value) banner.wrapper.onVisibleInAdViewContainer()
    }

    fun deactivateInlineVideo() {
        inlineVideo.value = false
    }

    fun destroyCurrentBanner() {
        // Observers are cancelled even when no banner is shown. The banner is cleared before its
        // wrapper is destroyed, and the quality gate hears of it first.
        bannerScope?.cancel()
        bannerScope = null
        val banner = currentBanner ?: return
        currentBanner = null
        AdQualityGateHolder.notifyDestroyed(banner.wrapper)
        banner.wrapper.destroy()
    }

    /** The shown banner's revenue, to the SDK's observers and the app. */
    fun dispatchRevenue(ad: CloudXAd, origin: AdOrigin) = when (origin) {
        AdOrigin.CLOUDX_AUCTION -> AdRevenueDispatcher.dispatch(ad, revenueListener)
        AdOrigin.EXTERNAL_MEDIATOR -> AdRevenueDispatcher.dispatchToAdListener(ad, revenueListener)
    }

    /** An unshown transferable banner is parked for the next ad view of this unit; any other is destroyed. */
    fun destroy() {
        // Idempotent: the second and later calls return at once.
        if (isDestroyed) return
        isDestroyed = true
        refreshJob?.cancel()
        bannerScope?.cancel()
        val banner = currentBanner
        val auction = banner?.telemetry?.auction
        // The decision depends on the bid deadline's remaining time; only a Deposit result carries
        // the TTL and deadline binding used below.
        val decision = preloadDepositDecision(banner?.wrapper?.deadline?.remainingMs())
        // Parking needs an auction context, transfer fill enabled both at construction and now, no
        // fired impression, a transferable wrapper and a Deposit decision.
        if (banner != null && auction != null && isTransferFillEnabled && isTransferFillEnabledSupplier() &&
            !banner.wrapper.didFireImpression && banner.wrapper.isTransferable && decision is PreloadDepositDecision.Deposit
        ) {
            // Cleared so the banner is not destroyed here; a fill the coordinator turns down is
            // destroyed on the next lines.
            currentBanner = null
            val entry = FillEntry.Loaded(
                banner.wrapper, auction, banner.telemetry.auctionPayload, banner.wrapper.bidPayload, auction.auctionId,
                timeProvider.elapsedRealtime(), decision.ttlMs, null, "preserved", decision.bidDeadlineBinding,
                banner.winningBidderWireName, banner.telemetry.mediatorAttemptPayload, banner.telemetry.origin, adType, banner.origin,
            )
            if (!coordinator.depositUncommitted(entry)) banner.wrapper.destroy()
        } else {
            destroyCurrentBanner()
        }
        scope.cancel()
    }
}

/** Shown and hidden banners reach the listener, and the ad-quality gate hears of the display. */
internal suspend fun observeBannerDisplay(banner: LoadedAd<AdViewWrapper>, impl: AdViewManager) {
    // Runs until the calling coroutine is cancelled. The listener hears of Show and Hide before
    // the quality gate does, and other events are ignored.
    banner.wrapper.event.collect { event ->
        when (event) {
            is AdViewWrapperEvent.Show -> {
                impl.listener?.onAdDisplayed(event.ad)
                AdQualityGateHolder.notifyDisplayed(banner.wrapper)
            }
            is AdViewWrapperEvent.Hide -> {
                impl.listener?.onAdHidden(event.ad)
                AdQualityGateHolder.notifyClosed(banner.wrapper)
            }
            else -> Unit
        }
    }
}

internal suspend fun CoroutineScope.observeBannerImpression(banner: LoadedAd<AdViewWrapper>, impressedBeforeAttach: Boolean, impl: AdViewManager) =
    ImpressionEventsJob(banner, impressedBeforeAttach, impl)(this)

internal suspend fun CoroutineScope.observeBannerClicks(banner: LoadedAd<AdViewWrapper>, impl: AdViewManager) = ClickEventsJob(banner, impl)(this)

/** The banner's paid impressions and expansions; a fill that impressed before it was adopted pays no second time. */
internal suspend fun CoroutineScope.observeBannerTracking(banner: LoadedAd<AdViewWrapper>, impl: AdViewManager) {
    // Expansions run in a sibling coroutine, so revenue collection below goes on in parallel.
    launch { ExpandedEventsJob(banner, impl)(this) }
    val paid = banner.wrapper.event.filterIsInstance<AdViewWrapperEvent.RevenuePaid>()
    (if (impl.impressedBeforeAttachWrapper === banner.wrapper) paid.drop(1) else paid).collect { impl.dispatchRevenue(it.ad, banner.origin) }
}

/** Logs each impression; the one replayed from before an adopted fill's attach is not counted again. */
internal class ImpressionEventCollector(
    private val banner: LoadedAd<AdViewWrapper>,
    private val impressedBeforeAttach: Boolean,
    private val manager: AdViewManager,
) : kotlinx.coroutines.flow.FlowCollector<AdViewWrapperEvent.Impression> {
    /**
     * Only the first impression is skipped, and only when impressedBeforeAttach is true; every
     * later one is logged.
     */
    private var skipReplay = impressedBeforeAttach

    override suspend fun emit(value: AdViewWrapperEvent.Impression) {
        if (skipReplay) {
            skipReplay = false
            return
        }
        manager.logger.i("Banner impression: ${value.ad.networkName}")
    }
}
