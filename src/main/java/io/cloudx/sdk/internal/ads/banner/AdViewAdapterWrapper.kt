/*
 * Wraps one banner ad-view adapter: it turns the adapter's listener callbacks into lifecycle
 * tracking and a replaying event flow, and controls when the adapter's view is added to or removed
 * from the container. load starts the adapter load and waits for whichever comes first: a Load or
 * Error event, or a denied network start. The suspended flag, visibility generation and pending
 * visible generation share one lock, and suspend and destroy bump the generation so queued
 * visibility work is dropped. For adapters that implement CloudXAdViewForegroundListener, attach,
 * visibility, suspend, resume and destroy work runs in order on a serial lifecycle executor; for
 * other adapters it runs directly or is posted to the main thread.
 */
package io.cloudx.sdk.internal.ads.banner

import android.content.Context
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewForegroundListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlin.time.Duration
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

internal class AdViewAdapterWrapper(
    private val ad: CloudXAd,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    @Volatile private var adViewContainer: CXAdViewContainer,
    override val suspendsRefreshWhileDisplayed: Boolean = false,
    private val transferable: Boolean = false,
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    lifecycleDispatch: (() -> Unit) -> Unit = ThreadUtils::runOnMain,
    private val ttl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
) : AdViewWrapper {

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null
    override val currentAdSnapshot: CloudXAd get() = ad
    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression
    /**
     * True once the gate has let the adapter start its network request through the tryStart
     * callback handed over in load.
     */
    override val didStartNetworkRequest: Boolean get() = networkRequestStartGate.didStart
    private val logger = CXLogger.forComponent("AdViewAdapterWrapper")
    private val scope = ThreadUtils.createMainScope("AdViewAdapterWrapper")
    /**
     * A replay of four lets a collector that subscribes after an emission still get the recent
     * events, for example the awaiter in load, which starts asynchronously on the main scope.
     */
    private val _event = MutableSharedFlow<AdViewWrapperEvent>(
        replay = 4,
    )
    override val event: SharedFlow<AdViewWrapperEvent> = _event.asSharedFlow()

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    /**
     * Holds the most recent error, written just after that Error event is emitted.
     */
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent.asStateFlow()

    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    /**
     * Guards suspended, visibilityGeneration and pendingVisibleGeneration, so a visibility request
     * and a suspend or destroy cannot interleave between check and update.
     */
    private val renderingStateLock = Any()
    private var suspended = false

    // Bumped on suspend and destroy so queued visibility notifications become stale.
    private var visibilityGeneration = 0L
    /**
     * Generation of a visibility request that arrived before the view was attached. Attach
     * delivers it only if it still equals visibilityGeneration and rendering is not suspended.
     */
    private var pendingVisibleGeneration: Long? = null

    @Volatile
    private var loadedView: View? = null

    @Volatile
    private var attachedView: View? = null

    @Volatile
    private var pendingAttach: Boolean = false

    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    @Volatile
    private var loadExtraInfo: Bundle? = null
    /**
     * Runs tasks one at a time through lifecycleDispatch, which posts to the main thread by
     * default, and logs any task that throws.
     */
    private val lifecycleExecutor = SerialLifecycleExecutor(
        lifecycleDispatch,
        { e -> logger.e("Banner lifecycle task failed", e) },
    )
    /**
     * getAndSet in destroy lets only the first call run teardown; callbacks read it to
     * short-circuit.
     */
    private val destroyed = AtomicBoolean(false)

    /**
     * Computed on first access from the bid receipt time and ttl, not at construction.
     */
    override val deadline: BidDeadline by lazy {
        bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProvider)
    }

    @Volatile
    private var refreshSuspensionListener: ((Boolean) -> Unit)? = null

    /**
     * The adapter gets its listener at construction; the listener reads wrapper fields only when a
     * callback fires.
     */
    private val bannerAdapter: CloudXAdViewAdapter = createBannerAdapter(createAdapterListener())

    private fun createAdapterListener(): CloudXAdViewAdapterListener {
        return object : CloudXAdViewAdapterListener {
            @Volatile
            var loadDelivered = false

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                // The tracker records the error synchronously, while the emit and the
                // lastErrorEvent update run on the main scope and are skipped once destroy has
                // cancelled it.
                val wireError = error.withWireErrorCodeFrom(extraInfo)
                adLifecycleTracker.trackError(wireError)
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Error(ad, wireError))
                    _lastErrorEvent.value = wireError
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                if (!loadDelivered) {
                    adLifecycleTracker.trackImpressionBeforeLoad(
                        placement = ad.placement,
                        customData = customData,
                    )
                }
                val mergedExtras = effectiveExtraInfo(extraInfo)
                adLifecycleTracker.trackImpression(
                    placement = ad.placement,
                    customData = customData,
                    extraInfo = mergedExtras,
                )
                // Revenue is stored before deliveredAd is built, so both Impression and
                // RevenuePaid carry it.
                realizedRevenue = mergedExtras.toRealizedRevenue()
                val impressionAd = deliveredAd()
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Impression(impressionAd))
                    _event.emit(AdViewWrapperEvent.RevenuePaid(impressionAd))
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(
                    placement = ad.placement,
                    customData = customData,
                    extraInfo = effectiveExtraInfo(extraInfo),
                )
                scope.launch { _event.emit(AdViewWrapperEvent.Click(deliveredAd())) }
            }

            override fun onAdLoaded(adView: View, extraInfo: Bundle?) {
                if (destroyed.get()) {
                    return
                }
                loadDelivered = true
                loadExtraInfo = extraInfo.copyExtraInfo()
                loadedAtUptimeMs = timeProvider.uptimeMillis()
                loadedView = adView
                // destroy may run between the first check and storing the view; loadedView is
                // cleared only if it still holds this view.
                if (destroyed.get()) {
                    if (loadedView === adView) {
                        loadedView = null
                    }
                    return
                }
                scope.launch {
                    // If rendering was suspended before the view arrived, a WebView is paused
                    // right away to match.
                    if (synchronized(renderingStateLock) { suspended }) {
                        (adView as? WebView)?.onPause()
                    }
                    if (pendingAttach) {
                        pendingAttach = false
                        attachToAdViewContainer()
                    }
                    // Load is emitted after any deferred attach, so load returns only once the
                    // view has been handed to the container.
                    _event.emit(AdViewWrapperEvent.Load(ad))
                }
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                // Hops to the main thread and tells the refresh suspension listener that the ad is
                // displayed (true); onAdHidden reports false the same way.
                ThreadUtils.runOnMain {
                    if (destroyed.get()) return@runOnMain
                    refreshSuspensionListener?.invoke(true)
                    scope.launch {
                        _event.emit(AdViewWrapperEvent.Show(ad))
                    }
                }
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                ThreadUtils.runOnMain {
                    if (destroyed.get()) return@runOnMain
                    refreshSuspensionListener?.invoke(false)
                    scope.launch {
                        _event.emit(AdViewWrapperEvent.Hide(deliveredAd()))
                    }
                }
            }

            override fun onAdCollapsed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Collapsed(deliveredAd()))
                }
            }

            override fun onAdExpanded(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(AdViewWrapperEvent.Expanded(deliveredAd()))
                }
            }
        }
    }

    /**
     * Load extras form the base and the event's own extras are merged over them.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        loadExtraInfo.mergeEventExtraInfo(eventExtraInfo)

    private fun deliveredAd(): CloudXAd = ad.withRealizedRevenue(realizedRevenue)

    /**
     * Null until a view has been loaded, and again after destroy clears loadedView.
     */
    override val viewContext: Context?
        get() {
            val localView = loadedView
            return localView?.context
        }

    override val isDestroyed: Boolean get() = destroyed.get()

    override val isTransferable: Boolean get() = transferable

    override fun setRefreshSuspensionListener(listener: ((Boolean) -> Unit)?) {
        refreshSuspensionListener = listener
    }

    override fun rebindAdViewContainer(adViewContainer: CXAdViewContainer) {
        this.adViewContainer = adViewContainer
    }

    override fun attachToAdViewContainer() {
        // Foreground-aware adapters queue the attach so it stays ordered with visibility, suspend
        // and destroy tasks; others attach on the calling thread.
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            lifecycleExecutor.execute(::attachToAdViewContainerOnMain)
            return
        }
        attachToAdViewContainerOnMain()
    }

    private fun attachToAdViewContainerOnMain() {
        if (destroyed.get()) return
        val localLoadedView = loadedView
        // No view yet: onAdLoaded performs the attach once the view is delivered.
        if (localLoadedView == null) {
            pendingAttach = true
            return
        }
        // Only the first attach adds the view; repeat calls do nothing while attachedView is set,
        // and suspendRendering clears it so a later call adds the view again.
        if (attachedView == null) {
            attachedView = localLoadedView
            if (destroyed.get()) {
                attachedView = null
                return
            }
            adViewContainer.onAdd(localLoadedView)
            // destroy can land during onAdd; the view is taken back out so the container does not
            // keep a destroyed ad.
            if (destroyed.get()) {
                attachedView = null
                adViewContainer.onRemove(localLoadedView)
                return
            }
            // An adapter failure is logged so the pending visibility flush below still runs.
            try {
                bannerAdapter.onAttachedToAdViewContainer()
            } catch (e: Exception) {
                logger.e("onAttachedToAdViewContainer failed", e)
            }
            // The pending request is always cleared, but it is delivered only if it was not made
            // stale. Example: it was recorded at generation 2 and suspend bumped the generation to
            // 3, so it is dropped.
            val pendingGeneration = synchronized(renderingStateLock) {
                pendingVisibleGeneration.takeIf {
                    it != null && !suspended && it == visibilityGeneration
                }.also {
                    pendingVisibleGeneration = null
                }
            }
            if (pendingGeneration != null) {
                notifyVisibleInAdViewContainer(pendingGeneration)
            }
        }
    }

    override fun onVisibleInAdViewContainer() {
        // Adapters without CloudXAdViewForegroundListener ignore visibility.
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            val generation =
                synchronized(renderingStateLock) {
                    if (destroyed.get() || suspended) return
                    visibilityGeneration
                }
            lifecycleExecutor.execute {
                val renderable = synchronized(renderingStateLock) {
                    // The captured generation is checked again on the executor. Example: the call
                    // captured 5, then suspendRendering bumped the generation to 6 before the task
                    // ran, so the task returns without notifying.
                    if (destroyed.get() || suspended || generation != visibilityGeneration) {
                        return@execute
                    }
                    // The view is not attached yet, so the generation is recorded and
                    // attachToAdViewContainerOnMain delivers it later.
                    if (attachedView == null) {
                        pendingVisibleGeneration = generation
                        false
                    } else {
                        pendingVisibleGeneration = null
                        true
                    }
                }
                if (renderable) {
                    notifyVisibleInAdViewContainer(generation)
                }
            }
        }
    }

    /**
     * A final check under the lock is needed because the attach path calls this outside any lock.
     */
    private fun notifyVisibleInAdViewContainer(generation: Long) {
        val canForeground = synchronized(renderingStateLock) {
            !destroyed.get() && !suspended && generation == visibilityGeneration
        }
        if (canForeground) {
            try {
                (bannerAdapter as? CloudXAdViewForegroundListener)?.onVisibleInAdViewContainer()
            } catch (e: Exception) {
                logger.e("onVisibleInAdViewContainer failed", e)
            }
        }
    }

    override fun suspendRendering() {
        // Bumping the generation here invalidates visibility tasks already queued; the view work
        // is then queued separately.
        val shouldApply = synchronized(renderingStateLock) {
            if (destroyed.get() || suspended) return@synchronized false
            suspended = true
            visibilityGeneration++
            pendingVisibleGeneration = null
            true
        }
        if (!shouldApply) return
        val apply = {
            val view = loadedView
            if (view != null) {
                (view as? WebView)?.onPause()
                // Hidden only while in a window; the WebView pause above applies either way.
                if (view.isAttachedToWindow) {
                    view.visibility = View.INVISIBLE
                }
                // The view leaves the container; resumeRendering does not add it back, so an
                // attach call is needed afterwards.
                if (attachedView !== null) {
                    attachedView = null
                    adViewContainer.onRemove(view)
                }
            }
        }
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            lifecycleExecutor.execute(apply)
        } else {
            ThreadUtils.runOnMain(apply)
        }
    }

    override fun resumeRendering() {
        // Resume leaves the generation unchanged, so requests dropped during suspension need a new
        // onVisibleInAdViewContainer call.
        val shouldApply = synchronized(renderingStateLock) {
            if (destroyed.get() || !suspended) return@synchronized false
            suspended = false
            true
        }
        if (!shouldApply) return
        val apply = {
            val view = loadedView
            if (view != null) {
                (view as? WebView)?.onResume()
                view.visibility = View.VISIBLE
            }
        }
        if (bannerAdapter is CloudXAdViewForegroundListener) {
            lifecycleExecutor.execute(apply)
        } else {
            ThreadUtils.runOnMain(apply)
        }
    }

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    override fun destroy() {
        // Mark destroyed immediately so pending callbacks short-circuit.
        if (destroyed.getAndSet(true)) return
        // The gate is closed and the generation bumped before anything else, so queued visibility
        // tasks drop out. Cancelling the scope stops queued emissions and the awaiter of a pending
        // load.
        networkRequestStartGate.close()
        synchronized(renderingStateLock) {
            visibilityGeneration++
            pendingVisibleGeneration = null
        }
        scope.cancel()

        if (bannerAdapter is CloudXAdViewForegroundListener) {
            // Queued so adapter teardown and view removal run after lifecycle tasks already
            // queued.
            lifecycleExecutor.execute {
                refreshSuspensionListener = null
                bannerAdapter.destroy()
                val localAttachedView = attachedView
                attachedView = null
                loadedView = null
                if (localAttachedView != null) {
                    adViewContainer.onRemove(localAttachedView)
                }
            }
        } else {
            // Here the adapter is destroyed on the calling thread and only the container removal
            // is posted to the main thread.
            refreshSuspensionListener = null
            bannerAdapter.destroy()
            val localAttachedView = attachedView
            attachedView = null
            loadedView = null
            if (localAttachedView != null) {
                ThreadUtils.runOnMain {
                    adViewContainer.onRemove(localAttachedView)
                }
            }
        }
    }

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // The awaiter is created before the adapter load is dispatched; together with replay, this
        // keeps a quick Load or Error from being missed.
        val loadedEvent = scope.async {
            event.first {
                it is AdViewWrapperEvent.Load || it is AdViewWrapperEvent.Error
            }
        }
        // Ties the gate to the caller's job so cancelling the load closes the gate; the handle is
        // disposed on both exit paths.
        val closeRequest = networkRequestStartGate.closeOnCancellation(coroutineContext.job)

        try {
            dispatchAdapterOperation(bannerAdapter.loadThreadRequirement) {
                bannerAdapter.load(AdapterParamsFactory.createLoadParams(networkRequestStartGate::tryStart))
            }

            val loadResult = select<CXResult<CloudXAd>> {
                // A network start denied by the gate fails the load, even if the adapter never
                // reports an event.
                networkRequestStartGate.deniedStart.onAwait { deniedError -> deniedError.toFailure() }
                loadedEvent.onAwait { loadedEvent ->
                    when (loadedEvent) {
                        is AdViewWrapperEvent.Error -> loadedEvent.error.toFailure()
                        is AdViewWrapperEvent.Load -> loadedEvent.ad.toSuccess()
                        else -> error("Unexpected ad-view load event: $loadedEvent")
                    }
                }
            }

            // Both the success path and the throwing path dispose the cancellation hook, close the
            // gate so later tryStart calls cannot start a request, and cancel the unfinished
            // awaiter.
            closeRequest.dispose()
            networkRequestStartGate.close()
            loadedEvent.cancel()
            return loadResult
        } catch (error: Throwable) {
            closeRequest.dispose()
            networkRequestStartGate.close()
            loadedEvent.cancel()
            throw error
        }
    }

}
