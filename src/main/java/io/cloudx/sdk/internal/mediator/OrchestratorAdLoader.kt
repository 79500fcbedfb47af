/*
 * Runs an ad unit's load plan. Each configured mediator attempt gets its own telemetry context,
 * lifecycle tracker and format wrapper, and the attempts load in turn; the first one that loads is
 * returned as an external-mediator ad. When every attempt has failed, the auction snapshot feeds
 * the CloudX loader under the same orchestration id. MediatorAdLifecycleTracker carries each
 * attempt's payload and outcome and records impressions in the shared registry so they can be
 * matched with revenue later. The wrapper factories give the rewarded, banner and native wrappers
 * adapters that report the noMediatorAds error, and build the interstitial and app-open wrappers
 * on FailedInterstitialAdapter with that error.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLifecycleTrackingContext
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.ads.banner.AdViewAdapterWrapper
import io.cloudx.sdk.internal.ads.banner.AdViewWrapper
import io.cloudx.sdk.internal.ads.banner.CXAdViewContainer
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenAdapterWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenWrapper
import io.cloudx.sdk.internal.ads.fullscreen.appopen.FailedInterstitialAdapter
import io.cloudx.sdk.internal.ads.fullscreen.appopen.InterstitialBackedAppOpenAdapter
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialAdapterWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedAdapterWrapper
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedWrapper
import io.cloudx.sdk.internal.ads.nativead.NativeAdapterWrapper
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Which orchestration and attempt a mediated ad came from. */
internal data class OrchestrationOutcome(val orchestrationId: String, val attemptIndex: Int)

/** The lifecycle of an ad that an external mediator served; its impressions are kept for the mediator's revenue report. */
internal class MediatorAdLifecycleTracker(
    mediatorAttemptContext: TelemetryAuctionContext,
    adType: AdType,
    sessionMetricsTracker: SessionMetricsTracker,
    eventTelemetryTracker: EventTelemetryTracker,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    private val impressionRegistry: OrchestratorImpressionRegistry?,
    val mediatorAttemptPayload: String,
    val orchestrationOutcome: OrchestrationOutcome,
) : AdLifecycleTracker(
    AdLifecycleTrackingContext(mediatorAttemptContext, "{}", mediatorAttemptPayload, adType.name, 0.0),
    sessionMetricsTracker, eventTelemetryTracker, metricsTelemetryTracker,
) {
    /**
     * Every impression of this ad is registered under this one attempt: the context's auction id
     * and the attempt payload. When the tracker is built by OrchestratorAdLoader.load, the auction
     * id has the form "<orchestrationId>-<index>".
     */
    private val attempt = OrchestratorImpressionRegistry.Attempt(mediatorAttemptContext.auctionId, mediatorAttemptPayload)
    private val adUnitId = mediatorAttemptContext.adUnitId

    fun registerImpression(networkId: String, fingerprint: MediatorAdFingerprint) {
        // With a null registry, impressions are not recorded and pop can't find them later. The
        // network id is normalized inside register.
        impressionRegistry?.register(networkId, adUnitId, fingerprint, attempt)
    }
}

/**
 * Loads through an ad unit's load plan: each mediator attempt in order, then, when none filled,
 * the CloudX auction under the same orchestration id.
 */
internal class OrchestratorAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val loadPlan: Config.LoadPlan,
    private val cxAdLoader: CXAdLoader<T>,
    private val wrapperFactory: (Config.MediatorAttempt, MediatorAdLifecycleTracker) -> T,
    private val createMediatorAdLifecycleTracker: (TelemetryAuctionContext, String, OrchestrationOutcome) -> MediatorAdLifecycleTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val timeProvider: TimeProviderService,
    private val loadSnapshot: () -> CXResult<AuctionLoadSnapshot>,
) : AdLoader<T> {
    private val logger = CXLogger.forAdUnit("OrchestratorAdLoader", adUnitId)

    /**
     * Snapshots come only from the CloudX auction, so mediator attempts leave this value
     * unchanged.
     */
    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot get() = cxAdLoader.lastAuctionSnapshot

    /**
     * The auction snapshot is taken before any mediator is tried, so loadSnapshot runs even when a
     * mediator fills.
     */
    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> =
        load(loadStartTimeMs, orchestrationId, loadSnapshot())

    suspend fun load(loadStartTimeMs: Long, orchestrationId: String?, auction: CXResult<AuctionLoadSnapshot>): CXResult<LoadedAd<T>> {
        // One id ties all attempts and the fallback auction together. A random one is generated
        // when the caller passes none.
        val orchestration = orchestrationId ?: randomUUID()
        loadPlan.attempts.forEachIndexed { index, attempt ->
            val context = TelemetryAuctionContext("$orchestration-$index", adUnitId, adType.name)
            // The payload holds the orchestration id, the attempt index, the mediator name and the
            // mediator ad unit id. It serves as both the tracker's payload and the load
            // telemetry's payload.
            val payload = JSONObject().put("orchestrationId", orchestration).put("attempt", index)
                .put("mediatorName", attempt.mediatorName).put("mediatorAdUnitId", attempt.mediatorAdUnitId).toString()
            val tracker = createMediatorAdLifecycleTracker(context, payload, OrchestrationOutcome(orchestration, index))
            val wrapper = wrapperFactory(attempt, tracker)
            // The first success returns at once, and the remaining attempts and the auction are
            // skipped. The LoadedAd is tagged EXTERNAL_MEDIATOR and carries the mediator's name.
            when (val result = wrapper.load()) {
                is CXResult.Success -> return CXResult.Success(
                    LoadedAd(wrapper, result.value, AdLoadTelemetry(context, "{}", payload, attempt.mediatorName), AdOrigin.EXTERNAL_MEDIATOR, attempt.mediatorName),
                )
                is CXResult.Failure -> {
                    logger.i("Mediator ${attempt.mediatorName} did not fill: ${result.error.formattedMessage}")
                    // A failed wrapper is destroyed before the next attempt starts, so only the
                    // wrapper that is returned stays alive.
                    wrapper.destroy()
                }
            }
        }
        // This is reached when the plan has no attempts or none filled. The auction gets the
        // shared orchestration id and a new random id. A failed snapshot is returned as the load
        // result, and the CloudX loader is not called.
        return when (auction) {
            is CXResult.Success -> cxAdLoader.load(loadStartTimeMs, orchestration, randomUUID(), auction.value)
            is CXResult.Failure -> auction
        }
    }

    /**
     * This always blocks, because mediator attempts are awaited in order; a new orchestration id
     * is generated because none is passed.
     */
    override suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long): OptimisticOutcome<T> =
        OptimisticOutcome.Blocking(load(loadStartTimeMs, null))

    /**
     * This and the bookkeeping calls below go unchanged to the CloudX loader, including release of
     * ads that a mediator loaded.
     */
    override fun clearAuctionDedup(auctionId: String) = cxAdLoader.clearAuctionDedup(auctionId)

    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) =
        cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)

    override fun release(loadedAd: LoadedAd<T>) = cxAdLoader.release(loadedAd)

    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) =
        cxAdLoader.trackExpiry(telemetry, source)
}

/** Mediators in this build initialize only: none ships ad factories, so an attempt fails with this error. */
private fun noMediatorAds(attempt: Config.MediatorAttempt, format: String): CloudXError =
    CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toCloudXError("Mediator ${attempt.mediatorName} serves no $format ads")

/**
 * Builds a mediator attempt's ad record from the mediator name and mediator ad unit id, each
 * passed twice. It uses 0.0 and "undefined" in fixed positions and an empty map. The placement is
 * null unless a banner or native caller passes one.
 */
private fun mediatedAd(adUnitId: String, format: CloudXAdFormat, attempt: Config.MediatorAttempt, placement: String? = null) =
    CloudXAdDto(format, adUnitId, placement, attempt.mediatorName, attempt.mediatorAdUnitId, 0.0, "undefined", attempt.mediatorName, attempt.mediatorAdUnitId, null, emptyMap(), null)

/** The full-screen wrappers of mediator attempts. */
internal class MediatorFullscreenWrapperFactory(private val context: Context, private val mediatorFactories: MediatorFactories) {
    // The interstitial adapter is a FailedInterstitialAdapter, built from the wrapper's lambda
    // argument and the noMediatorAds error for "interstitial".
    fun createInterstitial(adUnitId: String, attempt: Config.MediatorAttempt, tracker: MediatorAdLifecycleTracker): InterstitialWrapper =
        InterstitialAdapterWrapper(mediatedAd(adUnitId, CloudXAdFormat.INTERSTITIAL, attempt), tracker, tracker.mediatorAttemptPayload) {
            FailedInterstitialAdapter(it, noMediatorAds(attempt, "interstitial"))
        }

    fun createRewarded(adUnitId: String, attempt: Config.MediatorAttempt, adLifecycleTracker: MediatorAdLifecycleTracker): RewardedWrapper =
        RewardedAdapterWrapper(mediatedAd(adUnitId, CloudXAdFormat.REWARDED, attempt), adLifecycleTracker, adLifecycleTracker.mediatorAttemptPayload) { listener ->
            object : CloudXRewardedAdapter() {
                // Load and show both report the error at once through the wrapper's listener, and
                // isAdReady stays false, so the wrapper never holds a ready ad.
                override fun load(params: CloudXAdapterLoadParams) = listener.onAdError(noMediatorAds(attempt, "rewarded"))
                override fun show(params: CloudXAdapterShowParams) = listener.onAdError(noMediatorAds(attempt, "rewarded"))
                override fun isAdReady() = false
                // There is nothing to free: the adapter holds no resources.
                override fun destroy() = Unit
            }
        }

    fun createAppOpen(adUnitId: String, attempt: Config.MediatorAttempt, tracker: MediatorAdLifecycleTracker): AppOpenWrapper =
        AppOpenAdapterWrapper(mediatedAd(adUnitId, CloudXAdFormat.APP_OPEN, attempt), tracker, tracker.mediatorAttemptPayload, false, FullscreenAdFreshness()) {
            // The app-open ad wraps the same failing interstitial adapter in
            // InterstitialBackedAppOpenAdapter, with "app-open" as the format in its error
            // message.
            InterstitialBackedAppOpenAdapter(FailedInterstitialAdapter(it, noMediatorAds(attempt, "app-open")))
        }
}

/** The banner wrappers of mediator attempts. */
internal class MediatorAdViewWrapperFactory(private val activityContext: Context, private val mediatorFactories: MediatorFactories) {
    /**
     * The MREC size gives an MREC ad record; any other size gives a banner record.
     */
    fun create(
        adUnitId: String,
        size: CloudXAdViewSize,
        attempt: Config.MediatorAttempt,
        tracker: MediatorAdLifecycleTracker,
        container: CXAdViewContainer,
        placement: String?,
        customData: String?,
    ): AdViewWrapper = AdViewAdapterWrapper(
        ad = mediatedAd(adUnitId, if (size == CloudXAdViewSize.MREC) CloudXAdFormat.MREC else CloudXAdFormat.BANNER, attempt, placement),
        customData = customData,
        adLifecycleTracker = tracker,
        bidPayload = tracker.mediatorAttemptPayload,
        adViewContainer = container,
        createBannerAdapter = { listener ->
            object : CloudXAdViewAdapter() {
                // Load reports the noMediatorAds error for "banner" through the wrapper's
                // listener. This adapter overrides no show method.
                override fun load(params: CloudXAdapterLoadParams) = listener.onAdError(noMediatorAds(attempt, "banner"))
                override fun destroy() = Unit
            }
        },
    )
}

/** The native wrappers of mediator attempts. */
internal class MediatorNativeWrapperFactory(
    private val appContext: Context,
    private val mediatorFactories: MediatorFactories,
    private val timeProvider: TimeProviderService,
) {
    /**
     * Builds the native wrapper with the factory's own time provider and an adapter whose load
     * reports the noMediatorAds error for "native".
     */
    fun create(
        adUnitId: String,
        attempt: Config.MediatorAttempt,
        lifecycleTracker: MediatorAdLifecycleTracker,
        placement: String?,
        customData: String?,
    ): NativeAdapterWrapper = NativeAdapterWrapper(
        ad = mediatedAd(adUnitId, CloudXAdFormat.NATIVE, attempt, placement),
        adLifecycleTracker = lifecycleTracker,
        bidPayload = lifecycleTracker.mediatorAttemptPayload,
        timeProvider = timeProvider,
        createNativeAdapter = { listener ->
            object : CloudXNativeAdAdapter() {
                override fun load(params: CloudXAdapterLoadParams) = listener.onAdError(noMediatorAds(attempt, "native"))
                override fun destroy() = Unit
            }
        },
    )
}
