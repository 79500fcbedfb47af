/*
 * Keeps, for one ad unit, at most one parked fill (loaded, or still loading) that has not been
 * shown yet, and decides whether it is adopted, displaced, flushed or expired. Publisher loads
 * take a LoadToken from a lock-guarded set that caps how many run at once, and finishing the token
 * frees the slot. After an impression, onImpression may launch one background preload through the
 * PreloadLoader and park its result through depositUncommitted. Failed preloads push out an
 * exponential backoff, and a commit-rate guardrail can switch preloading off. Flushing,
 * displacement and TTL expiry all end in destroyFill, which drops repeat destroys of an auction id
 * before it tears down the wrapper and emits telemetry.
 */
package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.ads.reportBidExpiry
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.util.ThreadUtils

import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Per-ad-unit coordinator: holds at most one uncommitted (parked) fill,
 * gates concurrent publisher loads and drives auto-preload.
 */
internal class AdUnitCoordinator(
    val adUnitId: String,
    private val metricsTelemetryTracker: TelemetryMetricsCollector = TelemetryMetricsCollector.instance,
    // Resolved on demand, not captured at construction.
    private val eventTelemetryTracker: () -> EventTelemetryTracker? =
        { CXSdk.instanceOrNull?.sdkContext?.eventTelemetryTracker },
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val scope: CoroutineScope = ThreadUtils.createMainScope("AdUnitCoordinator"),
    cacheEnabledProvider: () -> Boolean = { false },
) {

    // Mutable so the cache-enabled check can be re-pointed at runtime.
    private val cacheEnabledProviderHolder: AtomicReference<() -> Boolean> =
        AtomicReference(cacheEnabledProvider)

    private val logger: CloudXLogger = CXLogger.forAdUnit("AdUnitCoordinator", adUnitId)

    /** Tokens of publisher loads currently in progress. */
    private val activeTokens = Collections.newSetFromMap(ConcurrentHashMap<LoadToken, Boolean>())
    // Guards the size check and insert into activeTokens in tryBeginPublisherLoad, so two callers
    // cannot both pass the check when only one slot is left.
    private val capLock = Any()

    // ---- Parked fill slot ----

    private val fillEntry = AtomicReference<FillEntry?>(null)
    // Timer for the currently parked fill; it is cancelled whenever that fill is replaced, taken
    // or flushed, so an old timer never outlives its entry.
    private val fillExpiryJob = AtomicReference<Job?>(null)

    /** Auction ids already destroyed, so a fill is never destroyed twice. */
    private val destroyedAuctionIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    // ---- Publisher concurrency gate: atomic capacity + token issuance ----

    class LoadToken internal constructor(private val owner: AdUnitCoordinator) {
        // Flipped once, so a token finished twice removes itself from activeTokens only the first
        // time.
        private val finished = AtomicBoolean(false)

        /** Idempotent release. */
        fun finish() {
            if (finished.compareAndSet(false, true)) {
                owner.remove(this)
            }
        }
    }

    // Adds the token without taking capLock or checking any cap, so it always succeeds.
    fun beginPublisherLoad(): LoadToken {
        return LoadToken(this).also { activeTokens.add(it) }
    }

    // Example: with maxConcurrentLoads = 2 and two tokens still unfinished, this returns null
    // until one of them calls finish().
    fun tryBeginPublisherLoad(maxConcurrentLoads: Int): LoadToken? {
        if (adUnitId.isBlank() || maxConcurrentLoads <= 0) {
            // Defensive: don't let degenerate manager config wedge the slot permanently.
            return beginPublisherLoad()
        }
        val token = synchronized(capLock) {
            // The return here leaves the whole function, since synchronized is inline, so the
            // caller gets null and no token is created.
            if (activeTokens.size >= maxConcurrentLoads) return null
            LoadToken(this).also { activeTokens.add(it) }
        }
        return token
    }

    fun onPublisherLoadSuccess() {
        resetPreloadBackoff()
    }

    internal fun remove(token: LoadToken) {
        // Taken under capLock so a release cannot interleave with the check and insert in
        // tryBeginPublisherLoad.
        synchronized(capLock) { activeTokens.remove(token) }
    }

    val activeLoadCount: Int get() = activeTokens.size

    // The same scope also runs the preload coroutines and the expiry timers.
    val detachedLoadScope: CoroutineScope get() = scope

    val hasUncommittedFill: Boolean get() = fillEntry.get() != null

    // ---- Queued preload slot + auto-preload ----

    @Volatile private var preloadLoader: PreloadLoader? = null

    /** Set while a preload is running. */
    private val preloadInFlight = AtomicBoolean(false)
    private val preloadJob = AtomicReference<Job?>(null)
    // Deadline on the elapsedRealtime clock; 0 means no backoff is active.
    private val backoffUntilMs = AtomicLong(0L)

    // Exponent for the next failure; it resets to 0 on any success or adoption.
    private val backoffStep = AtomicInteger(0)

    // Preload counters feeding the auto-disable guardrail.
    private val preloadsCreated = AtomicInteger(0)
    private val preloadsCommitted = AtomicInteger(0)
    private val preloadsExpiredUnused = AtomicInteger(0)
    // Set once by evaluateGuardrail and never cleared in this class, so preloading stays off for
    // the life of this coordinator.
    private val autoDisabled = AtomicBoolean(false)

    val preloadCreatedCount: Int get() = preloadsCreated.get()

    val preloadCommittedCount: Int get() = preloadsCommitted.get()

    val preloadExpiredUnusedCount: Int get() = preloadsExpiredUnused.get()

    fun setPreloadLoader(loader: PreloadLoader) {
        preloadLoader = loader
    }

    /** Re-points this coordinator's cache-enabled check. */
    fun setCacheEnabledProvider(provider: () -> Boolean) {
        // Read fresh on every depositUncommitted call, so a change applies to the next deposit.
        cacheEnabledProviderHolder.set(provider)
    }

    /** Cancels a running preload and destroys any parked fill. */
    fun flushUncommitted(reason: String) {
        cancelPreload()
        // With nothing parked, only the preload is cancelled; there is no expiry job to stop and
        // nothing to destroy.
        val evicted = fillEntry.getAndSet(null) ?: return
        fillExpiryJob.getAndSet(null)?.cancel()
        destroyFill(evicted, reason)
    }

    /**
     * Flushes the parked fill if it belongs to [activity], either as its
     * originating activity or as the host of its wrapper's view context.
     */
    fun flushUncommittedIfOriginatingActivity(activity: Activity) {
        val fill = fillEntry.get() ?: return
        val wrapperHost = resolveActivity(fill.wrapper.viewContext)
        // Compared by identity: the fill is kept unless the activity is its originating activity
        // or the Activity found by walking its wrapper's context chain.
        if (fill.originatingActivity !== activity && wrapperHost !== activity) return
        flushUncommitted(REASON_ACTIVITY)
    }

    /**
     * Called after an impression for this ad unit; may start a preload if
     * preloading is enabled and nothing is parked or in flight.
     */
    fun onImpression(networkName: String, config: PreloadConfig) {
        // The checks run from cheapest to most stateful, so a disabled config never touches the
        // in-flight flag or the backoff clock.
        if (!config.globalEnabled || !config.adUnitEnabled) return
        if (!config.cacheEnabled) return
        if (config.hasPublisherTargeting()) return
        if (autoDisabled.get()) return
        if (networkName == ADAPTER_GOOGLE_WATERFALL) {
            metricsTelemetryTracker.track(TelemetryMetric.PreloadSkipped(REASON_ADAPTER_POOL_EXCLUSION))
            return
        }
        // No preload while a fill is parked.
        if (hasUncommittedFill) return
        // The flag is claimed before the backoff check, so of several concurrent impressions only
        // one can go on to start a preload.
        if (!preloadInFlight.compareAndSet(false, true)) return

        if (timeProvider.elapsedRealtime() < backoffUntilMs.get()) {
            // Still backing off: release the flag won above.
            preloadInFlight.set(false)
            return
        }

        startPreload(config)
    }

    /** True once the guardrail has disabled preload for this ad unit. */
    val isPreloadAutoDisabled: Boolean get() = autoDisabled.get()

    val isPreloadInFlight: Boolean get() = preloadInFlight.get()

    private fun startPreload(config: PreloadConfig) {
        // Read once into a local, since the volatile field can be replaced while the preload runs.
        val loader = preloadLoader
        if (loader == null) {
            preloadInFlight.set(false)
            return
        }
        preloadsCreated.incrementAndGet()
        metricsTelemetryTracker.track(TelemetryMetric.PreloadStarted())
        // Started lazily so that preloadJob is set before the body can run; otherwise the finally
        // block's compareAndSet could run first, fail, and leave preloadInFlight stuck at true.
        val entry = scope.launch(start = CoroutineStart.LAZY) {
            var cancelled = false
            try {
                when (val outcome = loader.load()) {
                    is PreloadOutcome.Loaded -> {
                        // A refused deposit (cache off, wrapper already destroyed) leaves the
                        // loaded wrapper unowned, so it is destroyed here and counts as a failure
                        // for backoff.
                        if (coordinatorDepositPreload(outcome.entry, config)) {
                            resetPreloadBackoff()
                        } else {
                            // Deposit refused: destroy the orphan wrapper now.
                            destroyOrphanPreloadWrapper(outcome.entry)
                            recordPreloadFailure()
                        }
                    }
                    is PreloadOutcome.Failed -> recordPreloadFailure()
                }
            } catch (e: CancellationException) {
                cancelled = true
                // The catch-all for Exception below would otherwise also catch this cancellation
                // and count it as a failure.
                throw e // Cancellation is not a failure to report.
            } catch (e: Exception) {
                logger.e("Preload load threw", e)
                recordPreloadFailure()
            } finally {
                val me = coroutineContext[Job]
                // The flag is cleared only if this job is still the registered one; cancelPreload
                // has already cleared both when it cancelled this job.
                if (preloadJob.compareAndSet(me, null)) {
                    preloadInFlight.set(false)
                }
                if (!cancelled) {
                    // Skipped on cancellation, so a flush does not count against the commit rate.
                    evaluateGuardrail(config)
                }
            }
        }
        preloadJob.set(entry)
        entry.start()
    }

    private fun coordinatorDepositPreload(entry: FillEntry.Loaded, config: PreloadConfig): Boolean {
        if (!depositUncommitted(entry)) return false
        logger.i("Preloaded fill deposited (auction=${entry.auctionId})")
        return true
    }

    private fun destroyOrphanPreloadWrapper(entry: FillEntry.Loaded) {
        // Each teardown step is wrapped on its own so a throwing step does not skip the ones after
        // it.
        try { entry.wrapper.trackDestroyed(REASON_PRELOAD_DEPOSIT_FAILED) } catch (_: Throwable) { /* no-op */ }
        try { entry.wrapper.destroy() } catch (_: Throwable) { /* no-op */ }
        try { eventTelemetryTracker()?.clearAuctionDedup(entry.auctionId) } catch (_: Throwable) { /* no-op */ }
        logger.w("Preload fill rejected by inventory; destroyed orphan (auction=${entry.auctionId})")
    }

    /** Disables preload once enough preloads were created and too few got committed. */
    private fun evaluateGuardrail(config: PreloadConfig) {
        val floorPct = config.commitRateFloorPct
        // A floor of 0 or below turns the guardrail off.
        if (floorPct <= 0) return
        val created = preloadsCreated.get()
        if (created < GUARDRAIL_CREATED_FLOOR || autoDisabled.get()) return
        val committed = preloadsCommitted.get()
        val commitRate = if (created > 0) committed.toDouble() / created else 0.0
        // Example: floor 30, created 5, committed 1 gives a rate of 0.2, which is below 0.3, so
        // preloading is disabled; with created 4 nothing is checked yet.
        if (commitRate < floorPct / 100.0 && autoDisabled.compareAndSet(false, true)) {
            metricsTelemetryTracker.track(TelemetryMetric.PreloadDisabled(commitRate))
            logger.w("Preload auto-disabled for $adUnitId (commitRate=$commitRate, floor=$floorPct%)")
        }
    }

    /** Exponential backoff: base * factor^step, capped. */
    private fun recordPreloadFailure() {
        val step = backoffStep.getAndIncrement()
        // Example: steps 0, 1 and 2 give 5000, 10000 and 20000 ms; step 6 gives 320000, which the
        // cap below cuts to 300000.
        var backoffMs = (Math.pow(PRELOAD_BACKOFF_FACTOR, step.toDouble()) * PRELOAD_BACKOFF_BASE_MS.toDouble()).toLong()
        if (backoffMs > PRELOAD_BACKOFF_CAP_MS) {
            backoffMs = PRELOAD_BACKOFF_CAP_MS
        }
        backoffUntilMs.set(timeProvider.elapsedRealtime() + backoffMs)
        logger.i("Preload failed; backing off for ${backoffMs}ms (step=$step)")
    }

    // Clearing both fields makes the next failure start again at the 5000 ms base.
    private fun resetPreloadBackoff() {
        backoffStep.set(0)
        backoffUntilMs.set(0L)
    }

    private fun cancelPendingLoad(entry: FillEntry) {
        when (entry) {
            is FillEntry.InFlight -> {
                try {
                    // Only an in-flight entry has a pending load to cancel; a loaded one is simply
                    // destroyed by the caller.
                    entry.pendingLoad.cancel()
                } catch (_: Throwable) {
                    // Swallow — coordinator bookkeeping must not crash on cancel.
                }
            }
            is FillEntry.Loaded -> { /* no-op */ }
        }
    }

    private fun cancelPreload() {
        // Clears the flag even when no job was registered, so a flush always leaves the preload
        // slot free.
        preloadJob.getAndSet(null)?.cancel()
        preloadInFlight.set(false)
    }

    /** Walks the [ContextWrapper] chain up to the hosting [Activity], if any. */
    private fun resolveActivity(context: Context?): Activity? {
        var current = context
        while (current != null) {
            if (current is Activity) return current
            // A context that is neither an Activity nor a ContextWrapper ends the walk with null.
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }

    // ---- Adoption ----

    /**
     * Takes the parked fill if it is of [adType], cancels its expiry and
     * resumes its rendering.
     */
    fun adoptUncommitted(adType: AdType): FillEntry? {
        val entry = takeFillOfType(adType) ?: return null
        fillExpiryJob.getAndSet(null)?.cancel()
        // Forgets the id so that a later destroy of this auction, after the entry is handed out,
        // is not skipped as a duplicate.
        destroyedAuctionIds.remove(entry.auctionId)
        try { entry.wrapper.resumeRendering() } catch (_: Throwable) { /* no-op */ }
        // An adoption counts as success, so any pending preload backoff is cleared.
        resetPreloadBackoff()
        if (entry.source == "preload") {
            preloadsCommitted.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadCommitted())
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillAdopted(
                entry.auctionContext,
                entry.auctionPayload,
                entry.mediatorAttemptPayload,
                entry.bidPayload,
            )
        )
        logger.i("Adopted uncommitted fill (auction=${entry.auctionId}, source=${entry.source})")
        return entry
    }

    private fun takeFillOfType(adType: AdType): FillEntry? {
        while (true) {
            // The loop retries when another thread swaps the slot between this read and the
            // compareAndSet below.
            val entry = fillEntry.get() ?: return null
            // A fill of another type stays parked with its expiry timer still running.
            if (entry.adType != adType) {
                logger.i("Parked fill is ${entry.adType.name}, not ${adType.name}; leaving it parked (auction=${entry.auctionId})")
                return null
            }
            if (fillEntry.compareAndSet(entry, null)) return entry
        }
    }

    /** Reverts the commit count of a preload fill, at most once per entry. */
    fun debitPreloadCommit(entry: FillEntry) {
        if (entry.source != "preload") return
        if (!entry.claimCommitDebit()) return
        // Lowers the count that evaluateGuardrail divides by created, so the commit rate can fall
        // again.
        preloadsCommitted.decrementAndGet()
    }

    // ---- Deposit ----

    /**
     * Parks [entry] as this ad unit's uncommitted fill, displacing (and
     * destroying) any fill parked before. Returns false if the fill is refused.
     */
    fun depositUncommitted(entry: FillEntry): Boolean {
        // The provider is called on each deposit; when it returns false nothing is parked and the
        // caller keeps ownership of the wrapper.
        if (!cacheEnabledProviderHolder.get()()) return false
        val wrapper = entry.wrapper
        if (wrapper.isDestroyed) return false
        if (entry.source == "preserved" && !wrapper.isTransferable) return false
        // Stamped before the entry becomes visible; destroyFill later passes this value to
        // reportBidExpiry.
        entry.heldSince = AppBackgroundLatch.mark()
        // The swap comes before any teardown, so a concurrent takeFillOfType sees either the old
        // entry or the new one, never an empty gap.
        val displaced = fillEntry.getAndSet(entry)
        // Stops the displaced fill's timer before the new one is scheduled.
        fillExpiryJob.getAndSet(null)?.cancel()
        if (displaced != null) {
            logger.i("Displacing uncommitted fill (auction=${displaced.auctionId}) for new (auction=${entry.auctionId})")
            destroyFill(displaced, REASON_DISPLACED)
        }
        try { entry.wrapper.suspendRendering() } catch (_: Throwable) { /* no-op */ }
        // The timer is armed after rendering is suspended, so an entry with 0 ms left is destroyed
        // only after it has been parked.
        scheduleExpiry(entry)
        val inFlight = entry is FillEntry.InFlight
        metricsTelemetryTracker.track(
            TelemetryMetric.FillDeposited(
                entry.auctionContext,
                entry.auctionPayload,
                entry.mediatorAttemptPayload,
                entry.bidPayload,
                inFlight,
            )
        )
        logger.i("Deposited uncommitted fill (auction=${entry.auctionId}, inFlight=$inFlight)")
        return true
    }

    /** Destroys [entry] once its TTL (counted from its creation) runs out while still parked. */
    private fun scheduleExpiry(entry: FillEntry) {
        val job = scope.launch {
            // Elapsed time is counted from the entry's createdAt, not from the deposit. Example:
            // ttlMs 60000 and created 10000 ms ago gives a delay of 50000; an entry already past
            // its TTL gets a delay of 0.
            val elapsed = timeProvider.elapsedRealtime() - entry.createdAt
            val remaining = entry.ttlMs - elapsed
            delay(if (remaining < 0L) 0L else remaining)
            // Destroys the fill only if it is still the one parked; if it was adopted, displaced
            // or flushed in the meantime, the timer does nothing.
            if (fillEntry.compareAndSet(entry, null)) {
                fillExpiryJob.getAndSet(null)?.cancel()
                val reason = if (entry.source == "preload") REASON_PRELOAD_EXPIRED else REASON_TTL
                destroyFill(entry, reason)
            }
        }
        fillExpiryJob.set(job)
    }

    private fun destroyFill(entry: FillEntry, reason: String) {
        // The id set makes teardown run at most once per auction, even if flush and expiry race.
        if (!destroyedAuctionIds.add(entry.auctionId)) {
            logger.d("Skipping already-destroyed fill (auction=${entry.auctionId})")
            return
        }
        cancelPendingLoad(entry)
        if (entry.source == "preload") {
            preloadsExpiredUnused.incrementAndGet()
            metricsTelemetryTracker.track(TelemetryMetric.PreloadExpiredUnused())
        }
        metricsTelemetryTracker.track(
            TelemetryMetric.FillExpiredUncommitted(
                entry.auctionContext,
                entry.auctionPayload,
                entry.mediatorAttemptPayload,
                entry.bidPayload,
                reason,
            )
        )
        // Bid expiry is reported only for TTL or preload expiry, and only when the entry is bound
        // to a bid deadline; displacement and flushes report only FillExpiredUncommitted.
        if (entry.bidDeadlineBinding && (reason == REASON_TTL || reason == REASON_PRELOAD_EXPIRED)) {
            try {
                eventTelemetryTracker()?.let { tracker ->
                    reportBidExpiry(
                        tracker,
                        metricsTelemetryTracker::track,
                        entry.auctionContext,
                        entry.auctionPayload,
                        entry.bidPayload,
                        TelemetryMetric.AdExpired.Source.TimerElapsed,
                        entry.heldSince,
                        entry.mediatorAttemptPayload,
                    )
                }
            } catch (_: Throwable) { /* no-op */ }
        }
        try { entry.wrapper.trackDestroyed(reason) } catch (_: Throwable) { /* no-op */ }
        try { entry.wrapper.destroy() } catch (_: Throwable) { /* no-op */ }
        try { eventTelemetryTracker()?.clearAuctionDedup(entry.auctionId) } catch (_: Throwable) { /* no-op */ }
        logger.i("Destroyed uncommitted fill (auction=${entry.auctionId}, source=${entry.source}, reason=$reason)")
    }

    companion object {
        /**
         * Compared with the impression's network name in onImpression; a match skips the preload
         * and records the adapter-pool-exclusion reason.
         */
        const val ADAPTER_GOOGLE_WATERFALL = "googleWaterfall"
        /**
         * Minimum number of preloads created before the commit-rate guardrail is checked.
         */
        const val GUARDRAIL_CREATED_FLOOR = 5
        const val PRELOAD_BACKOFF_BASE_MS = 5000L
        const val PRELOAD_BACKOFF_CAP_MS = 300000L
        const val PRELOAD_BACKOFF_FACTOR = 2.0
        /**
         * These reasons are passed to destroyFill and to the wrapper's trackDestroyed, and are
         * reported in FillExpiredUncommitted.
         */
        const val REASON_ACTIVITY = "activity_destroyed"
        const val REASON_ADAPTER_POOL_EXCLUSION = "adapter_pool_exclusion"
        const val REASON_DEINIT = "deinitialize"
        const val REASON_DISPLACED = "displaced"
        const val REASON_MEMORY = "memory"
        const val REASON_PRELOAD_DEPOSIT_FAILED = "preload_deposit_failed"
        const val REASON_PRELOAD_EXPIRED = "preload_expired"
        const val REASON_PRIVACY = "privacy_change"
        const val REASON_TTL = "ttl"
    }
}
