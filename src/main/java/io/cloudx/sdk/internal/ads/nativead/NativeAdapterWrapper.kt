/*
 * Wraps a partner native ad adapter so the SDK can load it as a suspend call and follow its
 * lifecycle as a flow of events. The adapter reports through a listener built before the adapter
 * itself. Each listener callback first records state on the calling thread: deadline, load extra
 * info, load time, revenue and atomic flags. It then emits an event from a main-thread scope. load
 * subscribes to the replaying event flow before it starts the adapter load, and returns whichever
 * loaded or error event comes first; destroy cancels that scope and the adapter.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.RealizedRevenue
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.withNativeAd
import io.cloudx.sdk.internal.withRealizedRevenue
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * createNativeAdapter is called once during construction and receives this wrapper's listener, so
 * every adapter callback updates this instance.
 */
internal class NativeAdapterWrapper(
    private val ad: CloudXAd,
    private val adLifecycleTracker: AdLifecycleTracker,
    override val bidPayload: String,
    private val transferable: Boolean = false,
    private val ttl: kotlin.time.Duration = DEFAULT_BID_TTL,
    private val bidReceivedAtElapsedRealtime: Long? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : NativeWrapper {

    @Volatile
    override var adQualityRequest: CloudXAdQualityRequest? = null

    @Volatile
    override var adQualityRevoker: ((String) -> Unit)? = null

    /**
     * Stays null until a load is delivered; the billing checks treat a null deadline as not
     * expired.
     */
    @Volatile
    override var deadline: BidDeadline? = null
        private set

    @Volatile
    private var loadExtraInfo: Bundle? = null

    @Volatile
    override var loadedAtUptimeMs: Long = 0L
        private set

    /**
     * Written only inside the main scope, right before the loaded event is emitted, so that
     * event's snapshot already includes the ad.
     */
    override var loadedNativeAd: CloudXNativeAd? = null
        private set

    @Volatile
    private var realizedRevenue: RealizedRevenue? = null

    private val scope = ThreadUtils.createMainScope("NativeAdapterWrapper")
    /**
     * Replay of 16 lets a collector that subscribes late still receive up to the 16 most recent
     * events.
     */
    private val _event = MutableSharedFlow<NativeWrapperEvent>(replay = 16)
    /**
     * Holds the latest enriched error, set after its Error event has been emitted.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<NativeWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    private val nativeAdapter = createNativeAdapter(createAdapterListener())
    private val impressionTracked = AtomicBoolean(false)
    private val expired = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    private val destroyed = AtomicBoolean(false)

    private fun createAdapterListener() = object : CloudXNativeAdAdapterListener {

        /**
         * Set once onNativeAdLoaded has run, so onAdImpression can record an impression
         * that arrives before the load was delivered.
         */
        @Volatile
        private var loadDelivered = false

        override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
            loadDelivered = true
            // The deadline counts from bid receipt plus ttl, computed when the load arrives rather
            // than when the wrapper is created.
            deadline = bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProvider)
            // Kept so later click and impression extra info can be merged with it in
            // effectiveExtraInfo.
            loadExtraInfo = extraInfo.copyExtraInfo()
            loadedAtUptimeMs = timeProvider.uptimeMillis()
            scope.launch {
                loadedNativeAd = nativeAd
                _event.emit(NativeWrapperEvent.NativeAdLoaded(currentAd()))
            }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            // The error is tracked at once on the callback thread, while the event and
            // lastErrorEvent update wait for the main scope.
            val enriched = error.withWireErrorCodeFrom(extraInfo)
            adLifecycleTracker.trackError(enriched)
            scope.launch {
                _event.emit(NativeWrapperEvent.Error(currentAd(), enriched))
                _lastErrorEvent.value = enriched
            }
        }

        override fun onAdClosed(extraInfo: Bundle?) {
            // Set synchronously so isPartnerClosed is already true before the Closed event is
            // emitted.
            closed.set(true)
            scope.launch {
                _event.emit(NativeWrapperEvent.Closed(currentAd()))
            }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            // A click that is not billable is dropped entirely: it is neither tracked nor emitted.
            if (!isClickBillable()) return
            adLifecycleTracker.trackClick(extraInfo = effectiveExtraInfo(extraInfo))
            scope.launch {
                _event.emit(NativeWrapperEvent.Click(currentAd()))
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            if (!isImpressionBillable()) return
            // An impression arriving before onNativeAdLoaded is still billed, but is also reported
            // as early.
            if (!loadDelivered) {
                adLifecycleTracker.trackImpressionBeforeLoad()
            }
            // Once set, clicks stay billable even after the ad or its deadline expires.
            impressionTracked.set(true)
            val fillEffectiveExtraInfo = effectiveExtraInfo(extraInfo)

            adLifecycleTracker.trackImpression(
                extraInfo = fillEffectiveExtraInfo,
            )

            // Stored before the launch so the snapshot taken for Impression and RevenuePaid
            // carries this revenue.
            realizedRevenue = fillEffectiveExtraInfo.toRealizedRevenue()
            scope.launch {
                // One snapshot is shared by both events, so they always describe the same ad
                // state.
                currentAd().also {
                    _event.emit(NativeWrapperEvent.Impression(it))
                    _event.emit(NativeWrapperEvent.RevenuePaid(it))
                }
            }
        }

        override fun onAdExpired(extraInfo: Bundle?) {
            // After this, impressions are refused, and clicks are refused unless an impression was
            // already tracked.
            expired.set(true)
            scope.launch {
                _event.emit(NativeWrapperEvent.Expired(currentAd()))
            }
        }

    }

    /**
     * Before load and impression, both the native ad and the revenue are null, so the snapshot is
     * just the base ad with those values applied.
     */
    internal fun currentAd(): CloudXAd = ad.withNativeAd(loadedNativeAd)
        .withRealizedRevenue(realizedRevenue)

    /**
     * Falls back to an empty Bundle when the merge yields null, so trackers always receive a
     * Bundle.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle =
        loadExtraInfo.mergeEventExtraInfo(eventExtraInfo) ?: Bundle()

    /**
     * Clicks are billable unless the wrapper is destroyed or, before any impression was
     * tracked, the ad or its bid deadline has expired.
     */
    private fun isClickBillable(): Boolean =
        !destroyed.get() &&
            (impressionTracked.get() || (!expired.get() && !(deadline?.isExpired() ?: false)))

    /**
     * Impressions are billable while the wrapper is neither destroyed nor expired and the
     * bid deadline has not passed.
     */
    private fun isImpressionBillable(): Boolean =
        !destroyed.get() && !expired.get() && !(deadline?.isExpired() ?: false)

    /**
     * Recomputed on each read, so it reflects the latest loaded ad and revenue.
     */
    override val currentAdSnapshot: CloudXAd get() = currentAd()
    override val viewContext: Context? get() = null

    override fun trackDestroyed(reason: String) {
        adLifecycleTracker.trackDestroyed(reason)
    }

    /**
     * Suspends until the adapter reports either a load or an error; other events such as clicks do
     * not end the wait.
     */
    override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> {
        // Subscribe to events before starting the load
        val resultSignal = scope.async {
            // Started before the adapter load is dispatched, so a callback that fires immediately
            // cannot be missed.
            event.first { it is NativeWrapperEvent.NativeAdLoaded || it is NativeWrapperEvent.Error }
        }

        val requirement = nativeAdapter.loadThreadRequirement
        // Runs the adapter load on whatever thread the adapter declares it needs.
        dispatchAdapterOperation(requirement) {
            val loadParams = AdapterParamsFactory.createLoadParams()
            nativeAdapter.load(loadParams)
        }

        return try {
            // The else branch cannot be reached, because the filter above only passes loaded or
            // error events.
            when (val event = resultSignal.await()) {
                is NativeWrapperEvent.NativeAdLoaded -> event.ad.toSuccess()
                is NativeWrapperEvent.Error -> event.error.toFailure()
                else -> error("Unexpected native load event: $event")
            }
        } finally {
            // Cancelling in finally stops the waiting coroutine when the caller is cancelled
            // during await.
            resultSignal.cancel()
        }
    }

    override val didStartNetworkRequest: Boolean
        get() = super.didStartNetworkRequest
    override val didFireImpression: Boolean
        get() = adLifecycleTracker.didFireImpression
    override val isDestroyed: Boolean
        get() = destroyed.get()
    override val isPartnerClosed: Boolean
        get() = closed.get()
    override val isPartnerExpired: Boolean
        get() = expired.get()

    override fun destroy() {
        // getAndSet makes destroy idempotent; a second call returns without touching the adapter
        // again.
        if (destroyed.getAndSet(true)) return
        // Marks the ad expired too, so isPartnerExpired reports true after destroy.
        expired.set(true)
        // Cancelling the scope before the adapter is destroyed stops pending emits, and launches
        // from later callbacks do not run.
        scope.cancel()
        nativeAdapter.destroy()
    }

    override fun suspendRendering() {
        super.suspendRendering()
    }

    override fun resumeRendering() {
        super.resumeRendering()
    }

    override val isTransferable: Boolean
        get() = transferable
}
