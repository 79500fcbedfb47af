/*
 * Wraps a rewarded network adapter, turning its listener callbacks into RewardedWrapperEvent
 * values on a shared flow and reporting clicks, impressions, rewards and errors to
 * AdLifecycleTracker. load subscribes to that flow before it dispatches the adapter load. It then
 * suspends until the first Load or Error event arrives or until the network request start gate
 * denies the start. show stores placement and custom data, which later callbacks attach to the
 * reported ad, rejects an expired ad, and otherwise dispatches the adapter show. destroy acts only
 * on its first call.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.ads.closeOnCancellation
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.withWireErrorCodeFrom
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.selects.select

/**
 * createRewardedAdapter runs once, while the instance is being built, and gets this wrapper's
 * listener; rewardProvider is asked for a reward only when the mediator is "cloudx".
 */
internal class RewardedAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val freshness: FullscreenAdFreshness = FullscreenAdFreshness(),
    private val networkRequestStartGate: NetworkRequestStartGate = NetworkRequestStartGate(),
    private val rewardProvider: () -> CloudXReward? = { null },
    createRewardedAdapter: (listener: CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedWrapper {

    override val isTransferable: Boolean get() = transferable

    override val currentAdSnapshot: CloudXAd get() = currentAd()

    override val deadline: BidDeadline? get() = freshness.deadline

    override val didFireImpression: Boolean get() = adLifecycleTracker.didFireImpression

    override val didStartNetworkRequest: Boolean get() = networkRequestStartGate.didStart

    override val viewContext: Context? get() = null

    // The flow has no replay, so events emitted before any collector subscribes are lost; the
    // extra buffer lets tryEmit succeed from callbacks without suspending while collectors lag.
    private val _event = MutableSharedFlow<RewardedWrapperEvent>(extraBufferCapacity = 64)
    // Holds the most recent error, from either the adapter or an expired show; nothing here resets
    // it to null.
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<RewardedWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    // Written by show before the adapter is asked to show, so later click, impression and reward
    // callbacks report this placement and custom data.
    private var placement: String? = null
    private var customData: String? = null
    @Volatile
    private var loadExtraInfo: Bundle? = null

    private val scope: CoroutineScope = ThreadUtils.createMainScope("RewardedAdapterWrapper")

    private val logger = CXLogger.forAdUnit("RewardedAdapterWrapper", ad.adUnitId)

    private val destroyed = AtomicBoolean(false)

    // An ad the adapter still reports as ready counts as not ready once the wrapper considers it
    // expired.
    override val isAdReady: Boolean
        get() = !isExpired && rewardedAdapter.isAdReady()

    // Set on impression; from then on every ad built by currentAd carries this revenue.
    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    override val isDestroyed: Boolean get() = destroyed.get()

    private fun createAdapterListener(): CloudXRewardedAdapterListener = object : CloudXRewardedAdapterListener {
        override fun onAdClicked(extraInfo: Bundle?) {
            // Ignore clicks reported after destroy.
            if (destroyed.get()) return
            adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
            emitEvent(RewardedWrapperEvent.Click(currentAd()))
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            emitEvent(RewardedWrapperEvent.Show(currentAd()))
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The error is enriched with a wire error code from the extras before it is tracked,
            // emitted and stored, so all three see the same value.
            val enriched = error.withWireErrorCodeFrom(extraInfo)
            adLifecycleTracker.trackError(enriched)
            emitEvent(RewardedWrapperEvent.Error(currentAd(), enriched))
            _lastErrorEvent.value = enriched
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            emitEvent(RewardedWrapperEvent.Hide(currentAd()))
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            if (destroyed.get()) return
            val effectiveExtra = effectiveExtraInfo(extraInfo)
            adLifecycleTracker.trackImpression(placement, customData, effectiveExtra)
            // Revenue is stored before the ad is built, so the Impression and RevenuePaid events
            // both carry it.
            realizedRevenue = effectiveExtra.toRealizedRevenue()
            val ad = currentAd()
            emitEvent(RewardedWrapperEvent.Impression(ad))
            emitEvent(RewardedWrapperEvent.RevenuePaid(ad))
        }

        override fun onAdLoaded(extraInfo: Bundle?) {
            // Marking the ad as loaded gives the freshness checks in show and isAdReady a load
            // time to measure against.
            freshness.markLoaded()
            loadExtraInfo = extraInfo.copyExtraInfo()
            // This Load event is what a pending load() is waiting for.
            emitEvent(RewardedWrapperEvent.Load(currentAd()))
        }

        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
            if (destroyed.get()) return
            val ad = currentAd()
            // Only for the "cloudx" mediator may the provider replace the adapter's reward.
            val effectiveReward = when {
                // With mediator "cloudx" and a provider that returns null, the adapter's own
                // reward is still used.
                ad.mediatorName != "cloudx" -> reward
                else -> rewardProvider() ?: reward
            }
            adLifecycleTracker.trackReward(effectiveReward, placement, customData, effectiveExtraInfo(extraInfo))
            emitEvent(RewardedWrapperEvent.Reward(ad, effectiveReward))
        }
    }

    // The ad is rebuilt on every call, so it reflects the placement and revenue as they stand at
    // that moment.
    private fun currentAd(): CloudXAd =
        ad.withPlacement(placement).withRealizedRevenue(realizedRevenue)

    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        loadExtraInfo.mergeEventExtraInfo(eventExtraInfo)

    private fun emitEvent(event: RewardedWrapperEvent) {
        // tryEmit returns false only when a subscriber has filled the 64-slot buffer; the event is
        // then dropped and only logged.
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: ${event.javaClass.simpleName}")
        }
    }

    // Used only when show is refused because the ad has expired, so the log text is fixed.
    private fun reportShowFailure(error: CloudXError) {
        logger.w("show() rejected: ad expired")
        adLifecycleTracker.trackError(error)
        emitEvent(RewardedWrapperEvent.Error(currentAd(), error))
        _lastErrorEvent.value = error
    }

    // Declared after the fields the listener reads, so those fields are already initialized if the
    // adapter calls back while it is being created.
    private val rewardedAdapter = createRewardedAdapter(createAdapterListener())

    override fun destroy() {
        // getAndSet makes every later call return at once.
        if (destroyed.getAndSet(true)) return
        // Closing the gate stops any network request from starting after destroy, and cancelling
        // the scope ends a collector still waiting in load.
        networkRequestStartGate.close()
        scope.cancel()
        rewardedAdapter.destroy()
    }

    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Wait for the first Load or Error event, or for a denied network start.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            event.first { it is RewardedWrapperEvent.Load || it is RewardedWrapperEvent.Error }
        }
        // If the caller's coroutine is cancelled, the gate is closed so the adapter cannot start
        // its request.
        val cancellation = networkRequestStartGate.closeOnCancellation(coroutineContext.job)
        try {
            dispatchAdapterOperation(rewardedAdapter.loadThreadRequirement) {
                // The adapter receives the gate's tryStart; a refused start completes deniedStart,
                // which the select below also waits on.
                val paramsWithDeadline = AdapterParamsFactory
                    .createLoadParams(
                        networkRequestStartGate::tryStart,
                    )
                rewardedAdapter.load(paramsWithDeadline)
            }
            // Whichever comes first wins: a denied start, or the first Load or Error event.
            return select {
                networkRequestStartGate.deniedStart.onAwait { error ->
                    error.toFailure()
                }
                evtJob.onAwait { event ->
                    when (event) {
                        is RewardedWrapperEvent.Error -> event.error.toFailure()
                        is RewardedWrapperEvent.Load -> event.ad.toSuccess()

                        else -> error("Unexpected rewarded load event: $event")
                    }
                }
            }
        } finally {
            // Whatever the outcome, the gate is closed so no request starts late, and the
            // collector is cancelled.
            cancellation.dispose()
            networkRequestStartGate.close()
            evtJob.cancel()
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the expiry check so that the failure report also carries this placement.
        this.placement = placement
        this.customData = customData

        // A non-null result is the error for an expired ad; the adapter is then never asked to
        // show.
        freshness.rejectShowIfExpired()?.let {
            reportShowFailure(it)
            return
        }

        dispatchAdapterOperation(rewardedAdapter.showThreadRequirement) {
            rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    // Forwards the destroy reason straight to the lifecycle tracker.
    override fun trackDestroyed(reason: String) = adLifecycleTracker.trackDestroyed(reason)

}
