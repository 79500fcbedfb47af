/*
 * Tests AdUnitCoordinator's parking of uncommitted fills and its preload scheduling, using fake
 * fills and the paused Robolectric main looper as the clock. Fill is a stub wrapper that only
 * records destroy. entry wraps a fill in a FillEntry.Loaded with a given TTL, source and creation
 * time. idle advances the looper and, with it, SystemClock. The tests cover a TTL counted from
 * creation, adoption by matching type, doubling backoff after failed preloads that a fill resets,
 * and auto-disable after five preloads that were shown too rarely.
 */
package io.cloudx.sdk.internal.ads.coordinator

import android.os.Looper
import android.os.SystemClock
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.util.CXResult
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdUnitCoordinatorTest {
    /**
     * Transferable by default; the preserved-source case passes false to be refused.
     */
    private class Fill(override val isTransferable: Boolean = true) : TransferableFillWrapper {
        var destroyed = false
        override val bidPayload = "{}"
        /**
         * Throws if read, so any path that reaches the ad snapshot fails the test loudly.
         */
        override val currentAdSnapshot: CloudXAd get() = error("not read")
        override val didFireImpression = false
        override val deadline: BidDeadline? = null
        override val viewContext = null
        override val isDestroyed get() = destroyed
        override val lastErrorEvent = MutableStateFlow<CloudXError?>(null)
        override var adQualityRequest: CloudXAdQualityRequest? = null
        override var adQualityRevoker: ((String) -> Unit)? = null
        /**
         * Throws if called, so a test path that loads this wrapper fails loudly.
         */
        override suspend fun load(params: AdWrapperLoadParams): CXResult<CloudXAd> = error("not loaded")
        override fun trackDestroyed(reason: String) = Unit
        override fun destroy() {
            destroyed = true
        }
    }

    /**
     * Each entry gets the next auction id (a1, a2 and so on), so entries stay distinct.
     */
    private var auctions = 0
    private fun entry(fill: TransferableFillWrapper, ttlMs: Long, source: String = "preload", createdAt: Long = SystemClock.elapsedRealtime()) =
        FillEntry.Loaded(
            fill, TelemetryAuctionContext("a${++auctions}", "unit", "Interstitial"), "{}", "{}", "a$auctions", createdAt, ttlMs,
            null, source, true, "inmobi", null, null, AdType.Interstitial, AdOrigin.CLOUDX_AUCTION,
        )

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The floor percentage is the only field the tests vary; the extras lambda returns an empty
     * map.
     */
    private fun preload(floorPct: Int = 0) = PreloadConfig(true, true, true, floorPct) { emptyMap() }

    @Test
    fun parkedFillLivesForItsTtlFromCreationAndOnlyItsTypeAdoptsIt() {
        val coordinator = AdUnitCoordinator("unit", cacheEnabledProvider = { true })
        val kept = Fill()
        // Created 4 s ago with a 10 s TTL, this fill has 6 s left; the deposit returns true.
        assertTrue(coordinator.depositUncommitted(entry(kept, ttlMs = 10_000, createdAt = SystemClock.elapsedRealtime() - 4_000)))
        // A Rewarded request does not match the Interstitial entry, returns null, and leaves the
        // fill parked.
        assertNull(coordinator.adoptUncommitted(AdType.Rewarded))
        idle(5_000)
        // After 5 more seconds the fill is 9 s old, still inside its TTL, and the Interstitial
        // request gets the same wrapper back.
        assertSame(kept, coordinator.adoptUncommitted(AdType.Interstitial)!!.wrapper)

        val expiring = Fill()
        coordinator.depositUncommitted(entry(expiring, ttlMs = 10_000, createdAt = SystemClock.elapsedRealtime() - 4_000))
        // After 6.1 s the fill is 10.1 s old and past its 10 s TTL, so the coordinator has
        // destroyed it and holds nothing.
        idle(6_100)
        assertTrue(expiring.destroyed)
        assertFalse(coordinator.hasUncommittedFill)

        // A fill from a preserved source that is not transferable is refused.
        assertFalse("a preserved fill must be transferable", coordinator.depositUncommitted(entry(Fill(isTransferable = false), 10_000, "preserved")))
        // With the cache disabled, even a normal deposit is refused.
        assertFalse(AdUnitCoordinator("off", cacheEnabledProvider = { false }).depositUncommitted(entry(Fill(), 10_000)))
    }

    @Test
    fun failedPreloadsBackOffDoublingAndAFillResetsTheBackoff() {
        val coordinator = AdUnitCoordinator("unit", cacheEnabledProvider = { true })
        var loads = 0
        var fill = false
        // The loader counts its calls, and the fill flag picks a loaded or a failed outcome.
        coordinator.setPreloadLoader { loads++; if (fill) PreloadOutcome.Loaded(entry(Fill(), 60_000)) else PreloadOutcome.Failed }
        coordinator.onImpression("inmobi", preload()); idle(10)
        assertEquals(1, loads)
        // About 4.9 s after the first failure, this impression still falls inside the 5 s backoff
        // and starts no load.
        coordinator.onImpression("inmobi", preload()); idle(4_900)
        assertEquals("within the first 5 s backoff", 1, loads)
        // At about 5.1 s the backoff has passed, so load 2 runs and fails, which doubles the
        // backoff to 10 s.
        idle(200); coordinator.onImpression("inmobi", preload()); idle(10)
        assertEquals(2, loads)
        // About 9 s after the second failure, the 10 s backoff still holds.
        idle(9_000); coordinator.onImpression("inmobi", preload()); idle(10)
        assertEquals("the second backoff is 10 s", 2, loads)
        // At about 10.1 s, load 3 runs, fills, and parks an uncommitted entry.
        idle(1_100); fill = true; coordinator.onImpression("inmobi", preload()); idle(10)
        assertEquals(3, loads)
        assertTrue(coordinator.hasUncommittedFill)
        // Adopting the entry empties the park; the next impression then loads at once, because the
        // fill reset the backoff.
        coordinator.adoptUncommitted(AdType.Interstitial)
        fill = false
        coordinator.onImpression("inmobi", preload()); idle(10)
        assertEquals("no backoff after a fill", 4, loads)
        // A further impression 10 ms later starts no new load.
        coordinator.onImpression("googleWaterfall", preload()); idle(10)
        assertEquals(4, loads)
    }

    @Test
    fun preloadTurnsItselfOffOnceFivePreloadsWereShownTooRarely() {
        val coordinator = AdUnitCoordinator("unit", cacheEnabledProvider = { true })
        // Every preload fills, so each one is counted as created.
        coordinator.setPreloadLoader { PreloadOutcome.Loaded(entry(Fill(), 60_000)) }
        // Four preloads are flushed without being shown, which is still not enough to turn
        // preloading off.
        repeat(4) {
            coordinator.onImpression("inmobi", preload(floorPct = 50)); idle(10)
            coordinator.flushUncommitted("test")
        }
        assertFalse(coordinator.isPreloadAutoDisabled)
        // The fifth unshown preload, against a 50% floor, turns preloading off, and the created
        // count reads 5.
        coordinator.onImpression("inmobi", preload(floorPct = 50)); idle(10)
        assertTrue(coordinator.isPreloadAutoDisabled)
        assertEquals(5, coordinator.preloadCreatedCount)
    }
}
