/*
 * Wraps a network's interstitial adapter so the SDK can load and show it through coroutines and
 * listen for its events. The adapter's listener callbacks become wrapper events on a shared flow,
 * and clicks and impressions are also reported to the lifecycle tracker. Load-time extras, the
 * placement and the realized revenue are kept in fields, so each event carries the ad as it stands
 * when the event fires. `load` listens to that flow and waits for the first Load or Error event,
 * or for the start gate to deny the request. `destroy` runs once and stops the callbacks that
 * report clicks and impressions.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.selects.select

internal class InterstitialAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    createInterstitialAdapter: (CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter
) : InterstitialWrapper {

    override val deadline: BidDeadline?
        get() = freshness.deadline

    override val isDestroyed: Boolean
        get() = destroyed.get()


    override val didStartNetworkRequest: Boolean
        get() = networkRequestStartGate.didStart

    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    private val scope = ThreadUtils.createMainScope(logTag)

    private val logger: CloudXLogger = CXLogger.forAdUnit(logTag, ad.adUnitId)

    override val isTransferable: Boolean
        get() = transferable


    /**
     * The flow has no replay, so an event emitted while nothing is collecting is dropped.
     * `tryEmit` fails only when the 64-slot buffer is full because a collector is slow.
     */
    private val _event = MutableSharedFlow<InterstitialWrapperEvent>(extraBufferCapacity = 64)
    override val event: SharedFlow<InterstitialWrapperEvent> = _event

    /**
     * Keeps the most recent error so that a collector that subscribes late still sees it, which
     * `event` cannot do.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * `show` sets these fields, and the click and impression callbacks and `currentAd` read them.
     * A click or impression therefore reports the placement passed to the latest `show`.
     */
    private var placement: String? = null
    private var customData: String? = null

    private fun createAdapterListener(): CloudXInterstitialAdapterListener =
        object : CloudXInterstitialAdapterListener {

            // A copy of the extras is kept, so the clicks and impressions that come later merge
            // these load-time values into their own.
            override fun onAdLoaded(extraInfo: Bundle?) {
                // Store extraInfo for later merge with impression-level data
                freshness.markLoaded()
                loadExtraInfo = extraInfo.copyExtraInfo()
                emitEvent(InterstitialWrapperEvent.Load(currentAd()))
            }

            // The wire error code is taken from the extras before the error is tracked, so the
            // tracker, the Error event and `lastErrorEvent` all get the same enriched error.
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                val enrichedError = error.withWireErrorCodeFrom(extraInfo)
                adLifecycleTracker.trackError(enrichedError)
                emitEvent(InterstitialWrapperEvent.Error(currentAd(), enrichedError))
                _lastErrorEvent.value = enrichedError
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(InterstitialWrapperEvent.Show(currentAd()))
            }

            // After `destroy`, a click from the adapter is neither tracked nor emitted.
            override fun onAdClicked(extraInfo: Bundle?) {
                if (destroyed.get()) return
                val mergedExtra = effectiveExtraInfo(extraInfo)
                adLifecycleTracker.trackClick(placement, customData, extraInfo = mergedExtra)
                emitEvent(InterstitialWrapperEvent.Click(currentAd()))
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(InterstitialWrapperEvent.Hide(currentAd()))
            }

            // Revenue is computed from the merged extras before `currentAd()` runs, so both the
            // Impression and RevenuePaid events carry it. After `destroy`, the callback returns
            // early.
            override fun onAdImpression(extraInfo: Bundle?) {
                if (destroyed.get()) return
                val mergedExtra = effectiveExtraInfo(extraInfo)
                adLifecycleTracker.trackImpression(placement, customData, extraInfo = mergedExtra)
                realizedRevenue = mergedExtra.toRealizedRevenue()
                val ad = currentAd()
                emitEvent(InterstitialWrapperEvent.Impression(ad))
                emitEvent(InterstitialWrapperEvent.RevenuePaid(ad))
            }
        }

    /**
     * Builds a new snapshot on every call, so each event shows the placement and revenue as they
     * are at that moment.
     */
    private fun currentAd(): CloudXAd {
        return ad.withPlacement(placement).withRealizedRevenue(realizedRevenue)
    }

    /**
     * Cached extraInfo from onAdLoaded callback.
     * Used to enrich impression-level events with load-time data.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    /**
     * Merge event-time extraInfo with cached load-time extraInfo.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        loadExtraInfo.mergeEventExtraInfo(eventExtraInfo)

    private fun emitEvent(event: InterstitialWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: " + event.javaClass.simpleName)
        }
    }

    override val viewContext: Context? get() = null

    /**
     * The adapter is built while the wrapper is being constructed, and it gets the listener above.
     * Every callback it makes goes into this wrapper's flow.
     */
    private val interstitialAdapter: CloudXInterstitialAdapter = createInterstitialAdapter(createAdapterListener())
    private val destroyed = AtomicBoolean(false)

    /**
     * Ready only if the ad has not expired and the adapter also reports that it is ready.
     */
    override val isAdReady: Boolean
        get() {
        return !isExpired && interstitialAdapter.isAdReady()
    }

    override val currentAdSnapshot: CloudXAd
        get() {
        return currentAd()
    }

    /**
     * Follows the same path as `onAdError`: the tracker, then the Error event, then
     * `lastErrorEvent`. A rejected show therefore looks like any other failure to listeners.
     */
    private fun reportShowFailure(error: CloudXError) {
        logger.w("show() rejected: ad expired")
        adLifecycleTracker.trackError(error)
        emitEvent(InterstitialWrapperEvent.Error(currentAd(), error))
        _lastErrorEvent.value = error
    }

    /**
     * `getAndSet` makes a second call return at once. Cancelling the scope also cancels any `load`
     * that is still waiting for a Load or Error event.
     */
    override fun destroy() {
        if (destroyed.getAndSet(true)) return
        networkRequestStartGate.close()
        scope.cancel()
        interstitialAdapter.destroy()
    }

    /**
     * The collector starts UNDISPATCHED, so it is subscribed before `interstitialAdapter.load`
     * runs. Without that, a Load event emitted synchronously would be dropped by the flow, which
     * has no replay. The adapter gets `tryStart` and must call it before it makes a network
     * request. Whichever comes first decides the result: the gate's denial, or the first Load or
     * Error event.
     */
    override suspend fun load(
        params: AdWrapperLoadParams
    ): CXResult<CloudXAd> {
        val resultDeferred = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is InterstitialWrapperEvent.Load || it is InterstitialWrapperEvent.Error }
        }

        // Ties closing the gate to the caller's job being cancelled. The handle is disposed in
        // `finally`, so the link ends with this call.
        val coroutineCloseHandle = networkRequestStartGate.closeOnCancellation(coroutineContext.job)

        try {
            dispatchAdapterOperation(
                requirement = interstitialAdapter.loadThreadRequirement
            ) {
                interstitialAdapter.load(
                    AdapterParamsFactory.createLoadParams(
                        networkRequestStartGate::tryStart,
                    )
                )
            }

            return select {
                networkRequestStartGate.deniedStart.onAwait { it.toFailure() }
                // The `else` branch cannot be reached, because the collector above only lets Load
                // and Error through.
                resultDeferred.onAwait { event ->
                    when (event) {
                        is InterstitialWrapperEvent.Error -> event.error.toFailure()
                        is InterstitialWrapperEvent.Load -> event.ad.toSuccess()
                        else -> error("Unexpected interstitial load event: $event")
                    }
                }
            }

        } finally {
            // Runs on success, failure and cancellation alike. The gate is closed and the
            // collector is stopped, so a late adapter callback cannot reach this call.
            coroutineCloseHandle.dispose()
            networkRequestStartGate.close()
            resultDeferred.cancel()
        }
    }

    override suspend fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        // These are stored before the expiry check, so the Error event from a rejected show also
        // carries the placement.
        this.placement = placement
        this.customData = customData

        freshness.rejectShowIfExpired()?.let {
            reportShowFailure(it)
            return
        }

        // Runs the adapter's show on the thread it asks for. Display, hide and impression come
        // back later through the listener, not as a return value.
        dispatchAdapterOperation(
            requirement = interstitialAdapter.showThreadRequirement
        ) {
            interstitialAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }
}

/**
 * Used as the tag for both the main scope and the ad-unit logger.
 */
private const val logTag = "InterstitialAdapterWrapper"
