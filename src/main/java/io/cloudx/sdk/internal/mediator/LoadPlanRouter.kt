package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.AdLoadTelemetry
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdWrapper
import io.cloudx.sdk.internal.ads.AuctionLoadSnapshot
import io.cloudx.sdk.internal.ads.CXAdLoader
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.ads.OptimisticOutcome
import io.cloudx.sdk.internal.config.Config.LoadPlan
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID
import kotlinx.coroutines.CoroutineScope

/**
 * Plan-routed [AdLoader] decorator. Before every load, the live load snapshot is fetched from
 * [loadSnapshotProvider] and inspected:
 *
 *  - The snapshot carries a load plan → route through [orchestratorFor] with that plan,
 *    persisting it as [lastPlan].
 *  - The snapshot carries no load plan → clear the cached plan and delegate to [cxAdLoader].
 *  - Fetching the snapshot failed → with a cached [lastPlan], load that plan via
 *    [orchestratorFor], passing the failed result on; with none, delegate bookkeeping to
 *    [cxAdLoader] and return the failure.
 *
 * [lastPlan] is seeded by [initialPlan] so the first load can already route.
 *
 * @param cxAdLoader the default loader.
 * @param loadSnapshotProvider fetches the live load snapshot per call.
 * @param orchestratorFor builds the plan-driven orchestrator for a plan.
 * @param initialPlan the initial plan, if any.
 */
internal class LoadPlanRouter<T : AdWrapper>(
    private val cxAdLoader: CXAdLoader<T>,
    private val loadSnapshotProvider: () -> CXResult<AuctionLoadSnapshot>,
    private val orchestratorFor: (LoadPlan) -> OrchestratorAdLoader<T>,
    private val initialPlan: LoadPlan? = null,
) : AdLoader<T> {

    /**
     * Only lastAuctionSnapshot reads this. It points at whichever loader handled the most recent
     * routed call.
     */
    @Volatile
    private var lastLoader: AdLoader<T> = cxAdLoader

    @Volatile
    private var lastPlan: LoadPlan? = initialPlan

    private suspend fun <R> route(
        loadStartTimeMs: Long,
        orchestrationId: String?,
        cloudXLoad: suspend (AuctionLoadSnapshot) -> R,
        completed: (CXResult<LoadedAd<T>>) -> R,
    ): R {
        val snapshotResult = loadSnapshotProvider()
        val snapshot = when (snapshotResult) {
            is CXResult.Failure -> {
                // Read once into a local so a concurrent write cannot change the plan between the
                // null check and its use.
                val plan = lastPlan
                if (plan == null) {
                    // With no plan to fall back on, lastAuctionSnapshot must report from the
                    // default loader for this failed call.
                    lastLoader = cxAdLoader
                    return completed(snapshotResult)
                }
                // The failed fetch result is passed on as the auction. lastPlan is kept, so
                // repeated fetch failures keep reusing the same plan.
                return completed(orchestrate(plan, loadStartTimeMs, orchestrationId, snapshotResult))
            }

            is CXResult.Success -> snapshotResult.value
        }

        val loadSnapshot = snapshot.loadPlan
        if (loadSnapshot == null) {
            // Dropping the cached plan stops a later fetch failure from reviving a plan the live
            // snapshot no longer carries.
            lastPlan = null
            lastLoader = cxAdLoader
            return cloudXLoad(snapshot)
        }

        lastPlan = loadSnapshot
        return completed(orchestrate(loadSnapshot, loadStartTimeMs, orchestrationId, snapshotResult))
    }

    private suspend fun orchestrate(
        loadSnapshot: LoadPlan,
        loadStartTimeMs: Long,
        orchestrationId: String?,
        auction: CXResult<AuctionLoadSnapshot>,
    ): CXResult<LoadedAd<T>> {
        val loader = orchestratorFor(loadSnapshot)
        // Set before load suspends, so lastAuctionSnapshot reads this orchestrator while the load
        // is still running.
        lastLoader = loader
        return loader.load(loadStartTimeMs, orchestrationId, auction)
    }

    /**
     * Dedup, render failures, release and expiry always go to cxAdLoader, whichever loader served
     * the ad.
     */
    override fun clearAuctionDedup(auctionId: String) {
        cxAdLoader.clearAuctionDedup(auctionId)
    }

    override val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot
        get() = lastLoader.lastAuctionSnapshot

    override suspend fun load(loadStartTimeMs: Long, orchestrationId: String?): CXResult<LoadedAd<T>> =
        route(
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = orchestrationId,
            cloudXLoad = { snapshot -> cxAdLoader.load(loadStartTimeMs, orchestrationId, randomUUID(), auction = snapshot) },
            completed = ::passThrough,
        )

    override suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long): OptimisticOutcome<T> =
        route(
            loadStartTimeMs = loadStartTimeMs,
            orchestrationId = null,
            cloudXLoad = { snapshot -> cxAdLoader.loadOrOptimistic(scope, loadStartTimeMs, snapshot) },
            completed = ::toOptimisticOutcome,
        )

    private fun passThrough(result: CXResult<LoadedAd<T>>) = result

    /**
     * Plan-routed and failed loads always yield Blocking. Only the default loader's path can
     * return another outcome.
     */
    private fun toOptimisticOutcome(result: CXResult<LoadedAd<T>>): OptimisticOutcome<T> = OptimisticOutcome.Blocking(result)

    override fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long) {
        cxAdLoader.recordBidderRenderFailure(bidder, error, latencyMs)
    }

    override fun release(loadedAd: LoadedAd<T>) {
        cxAdLoader.release(loadedAd)
    }

    override fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source) {
        cxAdLoader.trackExpiry(telemetry, source)
    }
}
