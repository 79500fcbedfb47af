package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdListener
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinator
import io.cloudx.sdk.internal.ads.coordinator.AdUnitCoordinators
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.coordinator.FillEntry
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** A full-screen ad's wrapper: loads through its adapter and shows it while it is fresh. */
internal interface FullscreenAdWrapper : TransferableFillWrapper {
    val event: Flow<Any>
    val isAdReady: Boolean
    val isExpired: Boolean get() = deadline?.isExpired() == true

    suspend fun show(activity: Activity, placement: String?, customData: String?)
}

/** What [showAd] handles of a full-screen wrapper's events. */
internal sealed class FullscreenAdEvent {
    abstract val ad: CloudXAd

    data class Show(override val ad: CloudXAd) : FullscreenAdEvent()
    data class Click(override val ad: CloudXAd) : FullscreenAdEvent()
    data class Hide(override val ad: CloudXAd) : FullscreenAdEvent()
    data class RevenuePaid(override val ad: CloudXAd) : FullscreenAdEvent()
    data class Impression(override val ad: CloudXAd) : FullscreenAdEvent()
    data class Error(override val ad: CloudXAd, val error: CloudXError) : FullscreenAdEvent()
}

/** A loaded full-screen ad's freshness: its bid's TTL, counted from the bid's arrival once it loaded. */
internal class FullscreenAdFreshness(
    private val effectiveTtl: Duration = DEFAULT_BID_TTL,
    private val bidReceivedAt: Long? = null,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    @Volatile
    var deadline: BidDeadline? = null
        private set

    fun markLoaded() {
        deadline = bidDeadline(bidReceivedAt, effectiveTtl, timeProvider)
    }

    /** The error a show of an expired ad fails with; null while the ad is fresh. */
    fun rejectShowIfExpired(): CloudXError? =
        if (deadline?.isExpired() == true) CloudXErrorCode.ADAPTER_AD_EXPIRED.toCloudXError("The ad expired before it was shown") else null
}

internal sealed class PreloadDepositDecision {
    /** Park the fill for [ttlMs]; [bidDeadlineBinding] when that is its bid's deadline. */
    data class Deposit(val ttlMs: Long, val bidDeadlineBinding: Boolean) : PreloadDepositDecision()

    object PastDeadline : PreloadDepositDecision()
}

/** A fill with time left before its deadline is parked until then; one without a deadline for the default TTL. */
internal fun preloadDepositDecision(remainingMs: Long?): PreloadDepositDecision = when {
    remainingMs == null -> PreloadDepositDecision.Deposit(DEFAULT_BID_TTL.inWholeMilliseconds, bidDeadlineBinding = false)
    remainingMs <= 0L -> PreloadDepositDecision.PastDeadline
    else -> PreloadDepositDecision.Deposit(remainingMs, bidDeadlineBinding = true)
}

/**
 * The manager of one full-screen ad unit: loads (taking over a parked fill first), shows through
 * [showAd], and on destroy parks an unshown transferable fill for the next ad of its unit.
 */
internal abstract class FullscreenAdManager<L : CloudXAdListener, W : FullscreenAdWrapper>(
    val adUnitId: String,
    private val adType: AdType,
    private val adLoader: AdLoader<W>,
    val liveSettingsReader: () -> AdUnitLiveSettings,
    private val fillSourceNotifier: BroadcastFillSourceNotifier,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : CloudXFullscreenAd<L> {
    val logger: CloudXLogger = CXLogger.forAdUnit("FullscreenAdManager", adUnitId)
    val coordinator: AdUnitCoordinator = AdUnitCoordinators.forAdUnit(adUnitId)
    private val scope = ThreadUtils.createMainScope("FullscreenAdManager")
    private val metrics = TelemetryMetricsCollector.instance

    @Volatile
    var listener: L? = null
        private set

    @Volatile
    var revenueListener: CloudXAdRevenueListener? = null
        private set

    @Volatile
    private var lastLoadedAd: LoadedAd<W>? = null

    /** The ad that [show] showed last; its show releases it, so a load leaves it alone. */
    private var shownAd: LoadedAd<W>? = null

    @Volatile
    private var destroyed = false

    var showDisplayed = false
    var hideDelivered = false

    /** The wrapper's event as [showAd] handles it; null for events it ignores. */
    abstract fun mapEvent(raw: Any): FullscreenAdEvent?

    fun tryHandleCurrentEvent(raw: Any): FullscreenAdEvent? = if (destroyed) null else mapEvent(raw)

    override fun setListener(listener: L?) {
        this.listener = listener
    }

    override fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
    }

    /** The extra parameters live with the ad that owns this manager; they reach each bid request from there. */
    override fun setExtraParameter(key: String, value: Any?) = Unit

    override fun load() {
        scope.launch { loadNow() }
    }

    /** One publisher load at a time; a ready ad is reported again instead of loading another. */
    suspend fun loadNow() {
        val token = coordinator.tryBeginPublisherLoad(1) ?: return logger.w("A load is already running")
        try {
            lastLoadedAd?.takeIf { it.wrapper.isAdReady }?.let { return listener?.onAdLoaded(it.ad) ?: Unit }
            if (lastLoadedAd !== shownAd) destroyLastLoadedAd()
            adoptParkedFill()?.let { adopted ->
                lastLoadedAd = adopted
                fillSourceNotifier.notifyFillSource(adUnitId, adopted.telemetry?.origin ?: "parked")
                listener?.onAdLoaded(adopted.ad)
                return
            }
            when (val result = adLoader.load()) {
                is CXResult.Success -> {
                    lastLoadedAd = result.value
                    coordinator.onPublisherLoadSuccess()
                    fillSourceNotifier.notifyFillSource(adUnitId, "auction")
                    listener?.onAdLoaded(result.value.ad)
                }
                is CXResult.Failure -> listener?.onAdLoadFailed(adUnitId, result.error)
            }
        } finally {
            token.finish()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun adoptParkedFill(): LoadedAd<W>? {
        val entry = coordinator.adoptUncommitted(adType) ?: return null
        val loaded = entry as? FillEntry.Loaded
        return LoadedAd(
            wrapper = entry.wrapper as W,
            ad = entry.wrapper.currentAdSnapshot,
            telemetry = AdLoadTelemetry(entry.auctionContext, entry.auctionPayload, entry.mediatorAttemptPayload, entry.source),
            origin = loaded?.adOrigin ?: io.cloudx.sdk.internal.ads.AdOrigin.CLOUDX_AUCTION,
            winningBidderWireName = loaded?.winningBidderWireName,
        )
    }

    override fun isAdReady(): Boolean = lastLoadedAd?.wrapper?.isAdReady == true

    override fun show(activity: Activity, placement: String?, customData: String?) {
        val loaded = lastLoadedAd
        if (loaded == null || !loaded.wrapper.isAdReady) {
            val error = CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("No ready ad to show")
            listener?.onAdDisplayFailed(loaded?.ad ?: placeholderAd(placement), error)
            return
        }
        shownAd = loaded
        showDisplayed = false
        hideDelivered = false
        scope.launch { showAd(this@FullscreenAdManager, loaded, placement, activity, customData) }
    }

    private fun placeholderAd(placement: String?): CloudXAd = CloudXAdDto(
        adType.toCloudXAdFormat(), adUnitId, placement, "", null, 0.0, "undefined", "cloudx", null, null, emptyMap(), null,
    )

    /** Releases [loaded]; the last loaded ad is forgotten when it is that ad. */
    fun destroyLastLoadedAd(loaded: LoadedAd<*>? = lastLoadedAd) {
        loaded?.wrapper?.destroy()
        if (lastLoadedAd === loaded) lastLoadedAd = null
    }

    fun recordMethodShow(telemetry: AdLoadTelemetry?, winningBidderWireName: String?, error: CloudXError? = null) {
        metrics.track(TelemetryMetric.FullscreenShow(adUnitId, if (error == null) "shown" else "show_failed", winningBidderWireName, error?.toTelemetryError()))
    }

    fun recordAdapterVisible(telemetry: AdLoadTelemetry?) {
        metrics.track(TelemetryMetric.FullscreenShow(adUnitId, "visible", telemetry?.origin, null))
    }

    fun recordAdapterClose(reason: String) {
        metrics.track(TelemetryMetric.FullscreenShow(adUnitId, reason, null, null))
    }

    fun reportExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        adLoader.trackExpiry(telemetry, source)
    }

    /** An unshown, transferable fill is parked for the next ad of this unit; any other is destroyed. */
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        scope.cancel()
        val loaded = lastLoadedAd ?: return
        lastLoadedAd = null
        val auction = loaded.telemetry?.auction
        val decision = preloadDepositDecision(loaded.wrapper.deadline?.remainingMs())
        if (auction != null && !loaded.wrapper.didFireImpression && loaded.wrapper.isTransferable &&
            decision is PreloadDepositDecision.Deposit
        ) {
            val entry = FillEntry.Loaded(
                loaded.wrapper, auction, loaded.telemetry.auctionPayload, loaded.wrapper.bidPayload, auction.auctionId,
                timeProvider.elapsedRealtime(), decision.ttlMs, null, "preserved", decision.bidDeadlineBinding,
                loaded.winningBidderWireName, loaded.telemetry.mediatorAttemptPayload, loaded.telemetry.origin, adType, loaded.origin,
            )
            if (coordinator.depositUncommitted(entry)) return
        }
        loaded.wrapper.destroy()
    }
}
