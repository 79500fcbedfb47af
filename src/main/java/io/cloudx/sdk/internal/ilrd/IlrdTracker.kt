package io.cloudx.sdk.internal.ilrd

import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toAdTypeOrNull
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.connector.InternalAdRevenueObserver
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.ilrd.provider.PublisherReportedIlrd
import io.cloudx.sdk.internal.mediator.MediatorAdFingerprint
import io.cloudx.sdk.internal.mediator.OrchestratorImpressionRegistry
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.json.JSONObject

internal class IlrdTracker(
    private val ilrdService: IlrdService,
    private val eventTelemetryTracker: EventTelemetryTracker,
    auctionResults: SharedFlow<AuctionResult>,
    private val publisherReportedIlrd: PublisherReportedIlrd,
    private val impressionRegistry: OrchestratorImpressionRegistry? = null,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdTracker"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
    // How long an AppLovin event waits for the matching orchestrator attempt to register
    // before falling back to the auction caches.
    private val orchestratorCorrelationGraceMs: Long = 250L,
) {

    /**
     * Auction result cached when the SDK receives a no-fill from the server. Used to tag
     * ILRD events that arrive later from ad networks.
     */
    private val noFillAuctions = ConcurrentHashMap<AdType, AuctionResult>()

    /**
     * Post Bid Ad Fill: cached auction from a post-bid fill, waiting for its ILRD impression revenue.
     * Consumed on the first ILRD impression for the same ad type, else expired.
     */
    data class PostBidFill(
        val auctionId: String,
        val cloudXAdUnitId: String,
        val auctionPayload: String,
        val storedAtMs: Long,
        val configPayload: String?,
    )

    private val postBidFills = ConcurrentHashMap<AdType, PostBidFill>()

    private val cloudXImpressionListener = object : InternalAdRevenueObserver {
        override fun onAdRevenuePaid(cloudXAd: CloudXAd) {
            onCloudXImpression(cloudXAd)
        }
    }

    private val logger = CXLogger.forComponent("IlrdTracker")
    private val lifecycleLock = Any()
    private var collectionJob: Job? = null

    // Launched send jobs. handOff() joins them (bounded by HANDOFF_DRAIN_TIMEOUT_MS) before
    // snapshotting the caches; on timeout the remaining jobs are cancelled.
    private val sendJobs: MutableSet<Job> = Collections.newSetFromMap(ConcurrentHashMap())

    // Completed by handOff() so pending correlation waits end immediately instead of running
    // out the grace.
    private val correlationWaitEnded = CompletableDeferred<Unit>()

    /**
     * Guarded by lifecycleLock; set once by handOff() and never reset.
     */
    private var handedOff = false

    init {
        scope.launch {
            // UNDISPATCHED runs the collector up to its first suspension before subscribe() below,
            // so collection is already in place when the subscription starts.
            val job = scope.launch(start = CoroutineStart.UNDISPATCHED) {
                ilrdService.events.collect { sendEvent(it) }
            }

            // handOff() sets handedOff and reads collectionJob under the same lock, so either
            // handOff cancels this job or this block sees handedOff and cancels it itself; the job
            // never outlives a handoff.
            val subscribed = synchronized(lifecycleLock) {
                if (!handedOff) {
                    collectionJob = job
                    true
                } else {
                    false
                }
            }
            if (!subscribed) {
                job.cancel()
                return@launch
            }

            // On failure the collector is cancelled and no retry follows.
            when (val result = ilrdService.subscribe()) {
                is CXResult.Success -> Unit
                is CXResult.Failure -> {
                    job.cancel()
                    logger.w("ILRD subscribe failed: ${result.error.formattedMessage}")
                }
            }
        }
    }

    /**
     * Property initializers and init blocks run in declaration order: this collection starts after
     * the first init block launches, and before the impression listener is registered.
     */
    private val auctionResultsJob = auctionResults
        .onEach(::onAuctionResult)
        .launchIn(scope)

    init {
        AdRevenueDispatcher.register(cloudXImpressionListener)
    }

    /**
     * Waits, within a bounded grace ([orchestratorCorrelationGraceMs]), for the orchestrator
     * to register an attempt so the registry pop in [sendEvent] still has a chance to match.
     *
     * Only applies to network-reported AppLovin events when an orchestrator registry is wired;
     * the wait ends early once [handOff] completes [correlationWaitEnded].
     */
    private suspend fun awaitCorrelationRegistration(event: IlrdProviderEvent) {
        if (!event.isPublisherReported && impressionRegistry != null) {
            if (event.platform.trim().equals("AppLovin", ignoreCase = true)) {
                // withTimeoutOrNull returns null on timeout and the send proceeds either way;
                // correlationWaitEnded is completed only in handOff(), so before a handoff every
                // qualifying event waits the full grace.
                withTimeoutOrNull(orchestratorCorrelationGraceMs) {
                    correlationWaitEnded.await()
                }
            }
        }
    }

    /**
     * Stores a post-bid fill until its ILRD impression revenue arrives. A later fill for the
     * same ad type replaces the earlier one and gets a fresh timestamp.
     */
    private fun cachePostBidFill(result: AuctionResult) {
        postBidFills[result.adType] = PostBidFill(
            auctionId = result.auctionId,
            cloudXAdUnitId = result.adUnitId,
            auctionPayload = result.auctionPayload,
            storedAtMs = timeProvider.currentTime(),
            configPayload = result.configPayload,
        )
        logger.d("Post Bid: cached fill (adType=${result.adType}, adUnitId=${result.adUnitId})")
    }

    /** Drains [source] (snapshot + remove) into a new map. For handOff's carry snapshot. */
    private fun <V> drainCopy(source: ConcurrentHashMap<AdType, V>): ConcurrentHashMap<AdType, V> =
        ConcurrentHashMap<AdType, V>().apply {
            // toList() snapshots the keys; remove() returns null for a key removed concurrently,
            // and that key is then skipped.
            source.keys.toList().forEach { key -> source.remove(key)?.let { put(key, it) } }
        }

    // Launches a send and registers its Job for handOff's drain.
    private fun launchSend(block: suspend CoroutineScope.() -> Unit): Job =
        scope.launch(block = block).also { job ->
            sendJobs.add(job)
            // Keeps sendJobs limited to jobs that are still running.
            job.invokeOnCompletion { sendJobs.remove(job) }
        }

    private fun onAuctionResult(result: AuctionResult) {
        // Orchestrator results are attributed through OrchestratorImpressionRegistry, not
        // through these caches.
        if (result.orchestrationId != null) return

        if (!result.filled) {
            logger.d("Caching no-fill auction: $result")
            // Only the latest no-fill per ad type is kept; a newer one overwrites it.
            noFillAuctions[result.adType] = result
        } else {
            // A fill clears the no-fill for its ad type so later impressions are not tagged with
            // that stale no-fill.
            noFillAuctions.remove(result.adType)
            // A post-bid fill is cached to attach to the next ILRD impression for this ad type.
            if (result.postBid && result.auctionPayload.isNotBlank()) {
                cachePostBidFill(result)
            }
        }
    }

    private fun popAuctionResult(adFormat: AdType?, candidate: AuctionResult?): AuctionResult? {
        if (adFormat == null || candidate == null) return null
        // remove(key, value) consumes the cached result only if it is still the same instance, so
        // two events cannot both claim it, and a result replaced since the snapshot is left in
        // place.
        return if (noFillAuctions.remove(adFormat, candidate)) candidate else null
    }

    /**
     * Consumes the cached post-bid fill if it belongs to this event's ad type and is still within
     * its TTL. Returns null for events with no ad type, no fill, an expired fill, or a fill that
     * was replaced concurrently.
     */
    private fun popPostBidFill(event: IlrdProviderEvent, candidate: PostBidFill?): PostBidFill? {
        val adFormat = event.adFormat ?: return null
        val fill = candidate ?: return null
        // Example: a fill stored at t=0 still matches at t=300000 but is dropped at t=300001.
        if (timeProvider.currentTime() - fill.storedAtMs > POST_BID_TTL_MS) {
            // Conditional remove, so a fresh fill stored meanwhile is not discarded along with the
            // expired one.
            postBidFills.remove(adFormat, fill)
            logger.d("Post Bid: no match (expired)")
            return null
        }
        // As with popAuctionResult, the remove succeeds only if the cache still holds the instance
        // snapshotted before the correlation wait.
        if (!postBidFills.remove(adFormat, fill)) {
            logger.d("Post Bid: no match (replaced concurrently)")
            return null
        }
        logger.d("Post Bid: matched impression (auction attached, revenue=${event.revenue})")
        return fill
    }

    private fun sendEvent(providerEvent: IlrdProviderEvent): Job = launchSend {
        // Snapshot the cached candidates before the correlation wait.
        val postBidFill = providerEvent.adFormat?.let { postBidFills[it] }
        val auctionResult = providerEvent.adFormat?.let { noFillAuctions[it] }

        awaitCorrelationRegistration(providerEvent)

        // Publisher-reported events skip the registry lookup; LevelPlay's placement comes
        // from its third-party placement id.
        val orchestratorAttempt = if (!providerEvent.isPublisherReported && impressionRegistry != null) {
            impressionRegistry.pop(
                networkId = providerEvent.platform,
                cloudXAdUnitId = providerEvent.adUnitId,
                fingerprint = MediatorAdFingerprint(
                    creativeId = providerEvent.creativeId,
                    networkPlacement = if (providerEvent.platform.trim().equals("LevelPlay", ignoreCase = true))
                        providerEvent.thirdPartyAdPlacementId else providerEvent.networkPlacement,
                    networkAdId = providerEvent.id,
                ),
            )
        } else {
            null
        }
        if (orchestratorAttempt != null) {
            logger.d("adRevenue event: $providerEvent (orchestrator attempt=${orchestratorAttempt.auctionId})")
            eventTelemetryTracker.trackAdRevenue(
                adRevenueJson = providerEvent.toAdRevenueJson(),
                orchestratorData = orchestratorAttempt,
            )
            // Orchestrator-attributed events return here and leave both auction caches untouched
            // for later events.
            return@launchSend
        }

        // The no-fill cache is only popped when no post-bid fill matched, so an unconsumed no-fill
        // stays available to the next event.
        val postBid = popPostBidFill(providerEvent, postBidFill)
        // A matched post-bid fill takes precedence over a cached no-fill.
        val noFill = if (postBid != null) null else popAuctionResult(providerEvent.adFormat, auctionResult)

        val auctionPayload = postBid?.auctionPayload ?: noFill?.auctionPayload
        val auctionId = postBid?.auctionId ?: noFill?.auctionId
        logger.d("adRevenue event: $providerEvent (auction=$auctionId)")
        eventTelemetryTracker.trackAdRevenue(
            adRevenueJson = providerEvent.toAdRevenueJson(),
            auctionData = auctionPayload,
            auctionConfigurationId = postBid?.configPayload ?: noFill?.configPayload,
        )
    }

    private fun IlrdProviderEvent.toAdRevenueJson(): JSONObject = JSONObject().apply {
        put("platform", platform)
        revenue?.let { put("revenue", it.toDouble()) }
        currencyCode?.let { put("currencyCode", it) }
        precision?.let { put("precision", it) }
        countryCode?.let { put("countryCode", it) }
        networkName?.let { put("networkName", it) }
        adUnitId?.let { put("adUnitId", it) }
        thirdPartyAdPlacementId?.let { put("thirdPartyAdPlacementId", it) }
        rawAdFormat?.let { put("adFormat", it) }
        creativeId?.let { put("creativeId", it) }
        networkPlacement?.let { put("networkPlacement", it) }
        userSegment?.let { put("userSegment", it) }
        id?.let { put("networkAdId", it) }
    }

    /**
     * Seeds the caches with carried state (see [IlrdCarryState]). putIfAbsent never
     * overwrites entries already present in this tracker.
     */
    fun adopt(state: IlrdCarryState) {
        state.noFillAuctions.forEach { (adType, auction) -> noFillAuctions.putIfAbsent(adType, auction) }
        state.postBidFills.forEach { (adType, fill) -> postBidFills.putIfAbsent(adType, fill) }
    }

    /**
     * Teardown for handing state over: cancels collection, unsubscribes the provider, removes the
     * impression listener, ends pending correlation waits, then drains queued sends (bounded by
     * [HANDOFF_DRAIN_TIMEOUT_MS]; stragglers are cancelled on timeout) before draining both
     * caches (snapshot + remove) into the returned carry state.
     */
    suspend fun handOff(): IlrdCarryState {
        val job = synchronized(lifecycleLock) {
            handedOff = true
            collectionJob
        }
        // Collection is cancelled first so no new sends get launched while sendJobs is being
        // drained below.
        job?.cancelAndJoin()
        auctionResultsJob.cancelAndJoin()
        ilrdService.unsubscribe()
        // The scope's children are not cancelled here; queued sends are drained below.
        AdRevenueDispatcher.unregister(cloudXImpressionListener)
        // Completed before the drain so sends parked in awaitCorrelationRegistration finish at
        // once instead of each running out the 250 ms grace inside the drain timeout.
        correlationWaitEnded.complete(Unit)
        val drained = withTimeoutOrNull(HANDOFF_DRAIN_TIMEOUT_MS) {
            // toList() snapshots the set, because finished jobs remove themselves from sendJobs
            // while it is being joined.
            sendJobs.toList().joinAll()
        }
        if (drained == null) {
            logger.w("ILRD handoff: queued sends did not drain in ${HANDOFF_DRAIN_TIMEOUT_MS}ms")
            // Cancelled stragglers may still be running when the caches are drained just below.
            sendJobs.toList().forEach { it.cancel() }
        }
        return IlrdCarryState(
            noFillAuctions = drainCopy(noFillAuctions),
            postBidFills = drainCopy(postBidFills),
        )
    }

    @VisibleForTesting
    internal fun onCloudXImpression(cloudXAd: CloudXAd) {
        val adType = cloudXAd.adFormat.toAdTypeOrNull() ?: return
        val cached = postBidFills[adType] ?: return
        // Only a fill from the same CloudX ad unit is invalidated, and only if it has not been
        // replaced since it was read.
        if (cached.cloudXAdUnitId == cloudXAd.adUnitId && postBidFills.remove(adType, cached)) {
            logger.d("Post Bid: invalidated by CloudX impression (adUnitId=${cloudXAd.adUnitId})")
        }
    }

    /**
     * Reports publisher-measured revenue data into the publisher-reported ILRD pipeline.
     *
     * @return `true` when the data was accepted by [PublisherReportedIlrd]; `false` when it was
     * dropped (blank platform name, or rejected by [PublisherReportedIlrd]).
     */
    fun reportRevenueData(data: CloudXRevenueData): Boolean {
        if (data.platform.name.isBlank()) {
            logger.w("reportRevenueData: blank platform, dropping")
            return false
        }
        return publisherReportedIlrd.report(data)
    }

    /**
     * Stops ILRD collection: unsubscribes, cancels the scope's children, unregisters the
     * impression listener and clears cached post-bid fills.
     */
    fun stop() {
        ilrdService.unsubscribe()
        // Cancels the scope's running children, including collection and queued sends, but not the
        // scope itself.
        scope.coroutineContext.cancelChildren()
        AdRevenueDispatcher.unregister(cloudXImpressionListener)
        postBidFills.clear()
    }

    companion object {
        private const val TAG = "IlrdTracker"

        /**
         * 5 * 60 * 1000 = 300000 ms, five minutes.
         */
        private const val POST_BID_TTL_MS = 5 * 60 * 1000L

        /**
         * Bounds the whole join of queued sends in handOff(), not each job.
         */
        private const val HANDOFF_DRAIN_TIMEOUT_MS = 1_000L
    }

}
