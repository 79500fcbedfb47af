/*
 * Runs one ad unit's auction and turns its bids into a loaded ad, and reports the loaded ad's
 * lifecycle. AuctionCoordinator builds one JSON bid request and sends it through the bid API, with
 * retries and a per-attempt timeout. CXAdLoader resolves the auction snapshot, runs the auction,
 * hands the answer to loadWinner and then publishes an AuctionResult. Its other members support
 * that step: they build and load one bid's adapter behind the adapter-init wait, ask the
 * ad-quality gate, and record bid outcomes and telemetry. AdLifecycleTracker then reports the
 * loaded ad's impression once, along with its clicks, rewards, errors and destruction.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.banner.AdaptiveBannerRequest
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.bid.BidTokenRefiller
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toRealizedRevenue
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Runs the auctions of one ad unit: builds each bid request and sends it through [bidApi]. */
internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any?>,
    private val neftaServiceProvider: () -> CXNeftaService? = { null },
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidTokenRefiller: BidTokenRefiller?,
    private val adaptiveRequest: () -> AdaptiveBannerRequest? = { null },
    val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
) {
    /**
     * One auction: a retry follows a failed request up to the ad unit's retry count, and a request
     * unanswered within its bid response timeout fails. No bids is a success without an auction.
     */
    suspend fun runAuction(snapshot: AuctionLoadSnapshot, requestId: String, orchestrationId: String?): CXResult<Auction?> {
        // Android's JSONObject.put removes a key whose value is null, so orchestrationId is left
        // out of the request when it is null.
        val request = JSONObject()
            .put("id", requestId)
            .put("appKey", appKey)
            .put("adUnitId", adUnitId)
            .put("adUnitName", adUnitName)
            .put("adType", adType.name)
            .put("orchestrationId", orchestrationId)
            .put("signals", bidSignalsProvider.collect())
            .put("ext", JSONObject(pubBidRequestExtrasProvider().mapValues { JSONObject.wrap(it.value) }))
        // Only when the provider returns a request, as for adaptive banners, does the request
        // carry the width in dp.
        adaptiveRequest()?.let { request.put("adaptive", JSONObject().put("widthDp", it.widthDp)) }
        neftaServiceProvider()?.let { request.put("nefta", JSONObject(it.bidRequestSignals())) }
        // The refiller may change the request in place; the request is built once, so every retry
        // sends the same JSON.
        bidTokenRefiller?.refill(request)
        // This failure is what is returned if no attempt runs.
        var result: CXResult<Auction?> = CloudXErrorCode.NETWORK_TIMEOUT.toFailure("No auction answer")
        // Attempts are bidRequestMaxRetries + 1, each with its own timeout; a retry count of 2
        // with a 1000 ms timeout gives 3 attempts and up to 3000 ms in all.
        repeat(snapshot.adUnit.bidRequestMaxRetries + 1) {
            result = withTimeoutOrNull(snapshot.adUnit.bidResponseTimeoutMillis) { bidApi.invoke(request) }
                ?: CloudXErrorCode.NETWORK_TIMEOUT.toFailure("Auction took over ${snapshot.adUnit.bidResponseTimeoutMillis} ms")
            // The first success is returned at once from runAuction; a success holding null means
            // no bids.
            if (result is CXResult.Success) return result
        }
        // After all attempts fail, the last attempt's failure is returned.
        return result
    }
}

/** What [CXAdLoader.createAndLoadAdapter] gives back for one bid. */
internal data class LoadAdapterResponse<T : AdWrapper>(
    val result: CXResult<LoadedAd<T>>,
    val gateWaitMs: Long,
    val networkRequestStarted: Boolean,
)

/**
 * The auction loader: runs the ad unit's auction, then loads its bids in rank order through the
 * adapters [createLoadedAd] builds, until one loads and passes the ad-quality gate ([loadWinner]).
 */
internal class CXAdLoader<T : AdWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adapterLoadTimeoutMillis: Long,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val createLoadedAd: (BidContext) -> LoadedAd<T>,
    private val optimisticLoadingEnabledProvider: () -> Boolean = { false },
    private val configRevisionProvider: (AdNetwork) -> String? = { null },
    private val currentAdapterReady: (AdNetwork) -> Boolean = { true },
    private val waterfallStartCoordinator: WaterfallRequestStartCoordinator? = null,
    private val awaitAdapterInitConcluded: suspend (AdNetwork) -> AdapterInitOutcome,
    internal val adQualityGateProvider: () -> CloudXAdQualityGate? = AdQualityGateFunction(AdQualityGateHolder),
) : AdLoader<T> {

    /** The bidder that won the latest auction; null after a lost one. */
    data class AuctionSnapshot(val winningBidderWireName: String?)

    internal val logger: CloudXLogger = CXLogger.forAdUnit("CXAdLoader", adUnitId)

    @Volatile
    override var lastAuctionSnapshot = AuctionSnapshot(null)
        private set

    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> =
        load(loadStartTimeMs, orchestrationId, randomUUID(), auction = null)

    /** Loads through the auction of [auction], or of the ad unit's live snapshot when null. */
    suspend fun load(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        requestId: String,
        auction: AuctionLoadSnapshot?,
    ): CXResult<LoadedAd<T>> {
        // An explicit auction snapshot takes precedence; otherwise the live one is read, and a
        // failure reading it becomes this load's failure.
        val snapshot = auction ?: when (val live = auctionCoordinator.loadSnapshotProvider()) {
            is CXResult.Success -> live.value
            is CXResult.Failure -> return live
        }
        // Reset before the auction, so an auction that fails or returns no bids leaves no winner
        // recorded.
        lastAuctionSnapshot = AuctionSnapshot(null)
        // A successful auction with a null answer means no bids and becomes NO_FILL; a failed
        // auction is returned unchanged.
        val answer = when (val result = auctionCoordinator.runAuction(snapshot, requestId, orchestrationId)) {
            is CXResult.Failure -> return result
            is CXResult.Success -> result.value
        } ?: run {
            logger.i("Auction $requestId: no bids")
            return CloudXErrorCode.NO_FILL.toFailure("The auction returned no bids")
        }
        val result = loadWinner(answer)
        // Published for every auction that returned bids, whether or not a bid loaded; filled
        // records which case happened.
        publishAuctionResult(answer, snapshot, orchestrationId, result is CXResult.Success)
        return when (result) {
            is CXResult.Failure -> result
            is CXResult.Success -> result.value.copy(winningBidderWireName = lastAuctionSnapshot.winningBidderWireName).toSuccess()
        }
    }

    // A failure reading the live snapshot is returned as a finished Blocking outcome.
    override suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long): OptimisticOutcome<T> =
        when (val live = auctionCoordinator.loadSnapshotProvider()) {
            is CXResult.Failure -> OptimisticOutcome.Blocking(live)
            is CXResult.Success -> loadOrOptimistic(scope, loadStartTimeMs, live.value)
        }

    suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long, auction: AuctionLoadSnapshot): OptimisticOutcome<T> {
        // When optimistic loading is off, the caller waits for the full load; when it is on, the
        // load runs as a Deferred in the caller's scope. Both paths use a fresh request id and no
        // orchestration id.
        if (!optimisticLoadingEnabledProvider()) {
            return OptimisticOutcome.Blocking(load(loadStartTimeMs, null, randomUUID(), auction))
        }
        return OptimisticOutcome.InFlight(scope.async { load(loadStartTimeMs, null, randomUUID(), auction) })
    }

    private fun publishAuctionResult(auction: Auction, snapshot: AuctionLoadSnapshot, orchestrationId: String?, filled: Boolean) {
        // Emits only when an SDK instance with a context exists; tryEmit does not suspend the
        // loader.
        CXSdk.instanceOrNull?.sdkContext?.auctionResults?.tryEmit(
            AuctionResult(adType, auction.auctionId, adUnitId, auction.auctionPayload, snapshot.configPayload, orchestrationId, filled, postBid = orchestrationId != null),
        )
    }

    /**
     * Builds the bid's adapter and loads it within the ad unit's adapter load timeout. A network
     * adapter whose init has not ended is waited for first; that wait is [LoadAdapterResponse.gateWaitMs].
     */
    internal suspend fun createAndLoadAdapter(auction: Auction, bid: Bid): LoadAdapterResponse<T> {
        var gateWaitMs = 0L
        // CloudX bids, and networks whose adapter already reports ready, skip the init wait, so
        // gateWaitMs stays 0.
        if (bid.adNetwork != AdNetwork.CloudX && !currentAdapterReady(bid.adNetwork)) {
            val outcome = awaitAdapterInitConcluded(bid.adNetwork)
            gateWaitMs = outcome.waitedMs
            // A failed network init returns an error before any adapter is built, with no network
            // request started.
            if (outcome.failed) {
                val error = CloudXErrorCode.ADAPTER_NOT_INITIALIZED.toCloudXError("${bid.adNetwork.networkName} failed to initialize")
                return LoadAdapterResponse(error.toFailure(), gateWaitMs, false)
            }
        }
        val context = BidContext(
            bid = bid,
            auctionId = auction.auctionId,
            auctionPayload = auction.auctionPayload,
            adUnitId = adUnitId,
            adUnitName = adUnitName,
            networkRequestStartGate = if (bid.adNetwork == AdNetwork.AppLovinWaterfall) waterfallStartCoordinator?.gateFor(bid.id) else null,
            bidReceivedAtElapsedRealtime = auction.receivedAtElapsedRealtime,
        )
        val loadedAd = try {
            createLoadedAd(context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e("Adapter creation failed for ${bid.adNetwork.networkName}", e)
            return LoadAdapterResponse(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(e.message, e), gateWaitMs, false)
        }
        // An adapter that does not finish within adapterLoadTimeoutMillis counts as a failure with
        // ADAPTER_TIMEOUT.
        val result = withTimeoutOrNull(adapterLoadTimeoutMillis) { loadedAd.wrapper.load() }
            ?: CloudXErrorCode.ADAPTER_TIMEOUT.toFailure("Adapter load took over $adapterLoadTimeoutMillis ms")
        // Read after the load attempt, so the flag also covers failed and timed-out loads.
        val started = loadedAd.wrapper.didStartNetworkRequest
        return when (result) {
            is CXResult.Success -> LoadAdapterResponse(loadedAd.copy(ad = result.value).toSuccess(), gateWaitMs, started)
            is CXResult.Failure -> {
                // The wrapper of a failed load is destroyed here, so callers only ever receive
                // successfully loaded wrappers.
                loadedAd.wrapper.destroy()
                LoadAdapterResponse(result, gateWaitMs, started)
            }
        }
    }

    internal fun trackAdapterLoad(auction: Auction, bid: Bid, duration: Duration, error: CloudXError?, remainingMs: Long) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterLoad(
                bid.networkNameRaw, duration.inWholeMilliseconds, error?.toTelemetryError(), remainingMs,
                configRevisionProvider(bid.adNetwork),
            ),
        )
    }

    // Removes the init wait from the measured time; 1200 ms with a 500 ms wait gives 700 ms, and a
    // wait longer than the duration gives zero.
    internal fun loadDurationExcludingGate(duration: Duration, gateWaitMs: Long): Duration =
        (duration - gateWaitMs.milliseconds).coerceAtLeast(Duration.ZERO)

    // With a 3000 ms adapter timeout and a 1000 ms init wait, 2000 ms remain; the result never
    // goes below 0.
    internal fun remainingLoadBudgetMs(auction: Auction, gateWaitMs: Long): Long =
        (adapterLoadTimeoutMillis - gateWaitMs).coerceAtLeast(0L)

    /** Asks the app's gate about the loaded ad; no verdict within its time budget, or a throw, allows it. */
    internal suspend fun evaluateAdQuality(loadedAd: LoadedAd<T>, auction: Auction, bid: Bid): CloudXAdQualityVerdict {
        // Without a gate every ad is allowed.
        val gate = adQualityGateProvider() ?: return CloudXAdQualityVerdict.Allowed
        val request = CloudXAdQualityRequest(
            requestId = randomUUID(),
            ad = loadedAd.ad,
            adm = bid.adm,
            advertiserDomains = bid.adomain.orEmpty(),
            auctionId = auction.auctionId,
        )
        // The request is stored on the wrapper, so the ad keeps the request id it was judged
        // under.
        loadedAd.wrapper.adQualityRequest = request
        return try {
            withTimeoutOrNull(gate.evaluationTimeoutMs) { awaitAdQualityVerdict(gate, request) } ?: run {
                logger.w("Ad-quality gate gave no verdict within ${gate.evaluationTimeoutMs} ms; allowing")
                CloudXAdQualityVerdict.Allowed
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.e("Ad-quality gate failed; allowing", e)
            CloudXAdQualityVerdict.Allowed
        }
    }

    internal fun registerBidOutcomes(auction: Auction, winner: Bid, losingBids: List<Bid>, losers: List<Bid>) {
        // Only the winner's network name is kept; it is what load later stamps onto the loaded ad.
        lastAuctionSnapshot = AuctionSnapshot(winner.networkNameRaw)
        logger.d("Auction ${auction.auctionId}: ${winner.networkNameRaw} won over ${losingBids.size + losers.size} bids")
    }

    internal fun notifyWinner(auction: Auction, bid: Bid, loadStartMark: BackgroundMark): AdLoadTelemetry {
        val context = auction.telemetryContext()
        // The win is labelled win_backgrounded only when foregroundedSince returns true; false or
        // null give win.
        val backgrounded = AppBackgroundLatch.foregroundedSince(loadStartMark)
        metricsTelemetryTracker.track(
            TelemetryMetric.BidOutcome(context, bid.networkNameRaw, bid.rank, if (backgrounded == true) "win_backgrounded" else "win"),
        )
        return AdLoadTelemetry(context, auction.auctionPayload, origin = bid.networkNameRaw)
    }

    internal fun notifyLosers(auction: Auction, losers: List<Bid>) {
        val context = auction.telemetryContext()
        // One loss metric per losing bid, each with its own rank.
        losers.forEach { metricsTelemetryTracker.track(TelemetryMetric.BidOutcome(context, it.networkNameRaw, it.rank, "loss")) }
    }

    internal fun notifyBidError(auction: Auction, bid: Bid, error: CloudXError) {
        metricsTelemetryTracker.track(
            TelemetryMetric.BidOutcome(auction.telemetryContext(), bid.networkNameRaw, bid.rank, "error", error.toTelemetryError()),
        )
    }

    private fun Auction.telemetryContext() = TelemetryAuctionContext(auctionId, adUnitId, adType.name)

    override fun clearAuctionDedup(auctionId: String) {
        eventTelemetryTracker.clearAuctionDedup(auctionId)
    }

    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) {
        metricsTelemetryTracker.track(TelemetryMetric.BidderRenderFailure(bidder, error.toTelemetryError(), latencyMs))
    }

    override fun release(loadedAd: LoadedAd<T>) {
        // Releasing destroys the adapter and clears the event tracker's dedup state for the ad's
        // auction, when the ad has auction telemetry.
        loadedAd.wrapper.destroy()
        loadedAd.telemetry?.auction?.let { clearAuctionDedup(it.auctionId) }
    }

    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        val auction = telemetry?.auction
        // Without auction telemetry only the expiry metric is recorded; otherwise the full report
        // runs with an empty bid payload and no held-since mark.
        if (auction == null) {
            metricsTelemetryTracker.track(TelemetryMetric.AdExpired(source))
            return
        }
        reportBidExpiry(
            eventTelemetryTracker, metricsTelemetryTracker::track, auction, telemetry.auctionPayload, "",
            source, null, telemetry.mediatorAttemptPayload,
        )
    }
}

/** An expired bid: the metric, and one event per auction. */
internal fun reportBidExpiry(
    tracker: EventTelemetryTracker,
    track: (TelemetryMetric) -> Unit,
    auctionContext: TelemetryAuctionContext,
    auctionPayload: String,
    bidPayload: String,
    source: TelemetryMetric.AdExpired.Source,
    heldSince: BackgroundMark?,
    mediatorAttemptPayload: String?,
) {
    // The metric is recorded on every call; JSON keys with null values, such as
    // backgroundedWhileHeld when heldSince is null, are left out of the event.
    track(TelemetryMetric.AdExpired(source))
    tracker.trackBidExpiry(
        auctionContext.auctionId,
        JSONObject()
            .put("adUnitId", auctionContext.adUnitId)
            .put("source", source.name)
            .put("auctionPayload", auctionPayload)
            .put("bidPayload", bidPayload)
            .put("mediatorAttemptPayload", mediatorAttemptPayload)
            .put("backgroundedWhileHeld", heldSince?.let { AppBackgroundLatch.foregroundedSince(it) }),
    )
}

/** What an ad's lifecycle events name: its auction, bid and price. */
internal data class AdLifecycleTrackingContext(
    val auction: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val networkName: String,
    val price: Double,
)

/**
 * Copies the auction, bid payload, network name and bid price of one bid, so the lifecycle tracker
 * can report that ad without the bid context.
 */
internal fun BidContext.toAdLifecycleTrackingContext(): AdLifecycleTrackingContext = AdLifecycleTrackingContext(
    TelemetryAuctionContext(auctionId, adUnitId, adUnitName), auctionPayload, bidPayload, bid.networkNameRaw, bid.price,
)

/**
 * Reports one loaded ad's lifecycle to the backend: its impression (with revenue) once, clicks,
 * rewards, errors and its destruction.
 */
internal open class AdLifecycleTracker(
    private val trackingContext: AdLifecycleTrackingContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
) {
    /**
     * Atomic, so when impressions are reported concurrently, exactly one caller wins the
     * compare-and-set and sends revenue.
     */
    private val impressionFired = AtomicBoolean(false)

    val didFireImpression: Boolean get() = impressionFired.get()

    fun trackError(error: CloudXError) {
        eventTelemetryTracker.trackError("${trackingContext.networkName} ad error: ${error.formattedMessage}", error.cause?.toString())
    }

    fun trackImpressionBeforeLoad(placement: String? = null, customData: String? = null) {
        eventTelemetryTracker.trackAdEvent("impressionBeforeLoad", payload(placement, customData, null))
    }

    /** The first impression only: the revenue event, with the realized revenue the network reported. */
    fun trackImpression(placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        if (!impressionFired.compareAndSet(false, true)) return
        // The realized revenue comes from the network's extra info, when it holds any, and is also
        // forwarded to the realized-price feed.
        val realized = extraInfo.toRealizedRevenue()
        realized?.let { realizedPriceFeed?.onRealizedPrice(trackingContext.auction.adUnitId, trackingContext.networkName, it.revenueUsd) }
        // Network-reported revenue is preferred; with none, the bid price is sent with precision
        // estimated, so a 2.5 bid becomes revenue 2.5 at estimated precision.
        val revenue = payload(placement, customData, extraInfo)
            .put("revenue", realized?.revenueUsd ?: trackingContext.price)
            .put("precision", realized?.precision ?: "estimated")
            .put("sessionDepth", sessionMetricsTracker.recordImpression())
        eventTelemetryTracker.trackAdRevenue(revenue, auctionData = trackingContext.auctionPayload)
    }

    fun trackClick(placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        // Clicks also go into the session metrics, not only the event.
        sessionMetricsTracker.recordClick()
        eventTelemetryTracker.trackAdEvent("click", payload(placement, customData, extraInfo))
    }

    fun trackReward(reward: CloudXReward, placement: String?, customData: String?, extraInfo: Bundle?) {
        eventTelemetryTracker.trackAdEvent(
            "reward", payload(placement, customData, extraInfo).put("label", reward.label).put("amount", reward.amount),
        )
    }

    fun trackDestroyed(reason: String) {
        // The destroy event records whether an impression was ever fired.
        eventTelemetryTracker.trackAdEvent("adDestroyed", payload(null, null, null).put("reason", reason).put("impressed", didFireImpression))
    }

    /**
     * Null placement and customData are left out of the payload; each extraInfo entry is converted
     * with JSONObject.wrap, key by key.
     */
    private fun payload(placement: String?, customData: String?, extraInfo: Bundle?) = JSONObject()
        .put("auctionId", trackingContext.auction.auctionId)
        .put("adUnitId", trackingContext.auction.adUnitId)
        .put("network", trackingContext.networkName)
        .put("placement", placement)
        .put("customData", customData)
        .put("bidPayload", trackingContext.bidPayload)
        .put("extraInfo", extraInfo?.let { e -> JSONObject(e.keySet().associateWith { JSONObject.wrap(e.get(it)) }) })
}
