/*
 * Tests config loading in three parts. A ConfigService serves a cached config at once, refreshes
 * it in the background, and clears the cache once the app is disabled. jsonToConfig keeps known
 * bidders and ad units, drops unknown ones, and rejects malformed input. ConfigStore applies only
 * newer revisions and can discard applied ones that were not reported. service() builds a new
 * service over the same on-disk cache each time, so cache effects carry between calls.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigServiceTest {
    private val support = CloudXTestSupport()
    private val backend = support.backend
    private val cache = ConfigCacheStore.instance(support.context)

    private fun service() = ConfigService.create(
        support.context, support.appKey, null, PrivacyService(support.context), TrustedClock(),
    )

    @After
    fun tearDown() = support.close()

    @Test
    fun aCachedConfigIsServedAtOnceAndRefreshedInTheBackground() = runBlocking {
        backend.addAdUnit(support.appKey, "inter-1", "interstitial")
        // The first resolve goes to the backend (one request) and caches the result under version
        // 4.10.0.
        val live = service().resolveConfig().requireSuccess()
        assertEquals(1, backend.configRequests.size)
        assertTrue(live.serverTimeMs != null && cache.read(support.appKey, "4.10.0") != null)

        backend.addAdUnit(support.appKey, "reward-1", "rewarded")
        // A new service resolves from the cache, so the ad unit added on the backend is not yet
        // seen and no request is made.
        val next = service()
        assertEquals(live.adUnits.keys, next.resolveConfig().requireSuccess().adUnits.keys)
        assertEquals(1, backend.configRequests.size)

        // The background refresh fetches again, and the cache soon holds both ad units after a
        // second request.
        next.startBackgroundRefresh()
        CloudXTestSupport.waitUntil { jsonToConfig(cache.read(support.appKey, "4.10.0")!!).requireSuccess().adUnits.size == 2 }
        assertEquals(2, backend.configRequests.size)

        // Once the app is disabled, the background refresh deletes the cached entry.
        backend.setEnabled(support.appKey, false)
        val disabled = service()
        disabled.resolveConfig()
        disabled.startBackgroundRefresh()
        CloudXTestSupport.waitUntil { cache.read(support.appKey, "4.10.0") == null }
    }

    @Test
    fun theParserSkipsUnknownBiddersAndAdUnitsAndRejectsMalformedConfigs() {
        // BidMachine is a known network and rewarded a known type, while the "nowhere" network and
        // the carousel type are unknown.
        val config = jsonToConfig(
            """{"configRevision":4,"bidders":[{"network":"BidMachine","tokenStrategy":"ON_INIT_START","initData":{"appID":"7","n":3}},
               {"network":"nowhere"}],"adUnits":[{"id":"r","type":"rewarded","reward":{"label":"coins","amount":5}},
               {"id":"x","type":"carousel"}],"metrics":{"metrics":{"adapterInit":{"sampleRate":0.5}}}}""",
        ).requireSuccess()
        val bidder = config.bidders.getValue(AdNetwork.BidMachine)
        // Only BidMachine survives; the unknown bidder is dropped rather than failing the parse.
        assertEquals(setOf(AdNetwork.BidMachine), config.bidders.keys)
        assertEquals(TokenStrategy.ON_INIT_START, bidder.tokenStrategy)
        // initData keeps its raw values and types.
        assertEquals("7" to 3, bidder.initData!!.getString("appID") to bidder.initData!!.getInt("n"))
        // The carousel unit is dropped, leaving the rewarded unit with its parsed reward.
        assertEquals(CloudXReward("coins", 5), (config.adUnits.values.single() as Config.AdUnit.Rewarded).reward)
        assertEquals(0.5, config.metricsConfig.metrics.getValue("adapterInit").sampleRate, 0.0)
        assertEquals(4L, config.configRevision.version)

        // A truncated document, an unknown token strategy and an ad unit without an id each fail
        // the whole parse. Compare this with unknown networks and ad types, which are only
        // skipped.
        val malformed = listOf("{", """{"bidders":[{"network":"meta","tokenStrategy":"LATER"}]}""", """{"adUnits":[{"type":"banner"}]}""")
        malformed.forEach { json ->
            assertEquals(CloudXErrorCode.INTERNAL_ERROR, (jsonToConfig(json) as CXResult.Failure).error.code)
        }
    }

    @Test
    fun theStoreAppliesOnlyNewerRevisionsAndDropsWhatItsRewiresDidNotRun() {
        // The base config is at revision 3; apply copies it under a new revision and offers it as
        // a background refresh.
        val base = jsonToConfig("""{"configRevision":3}""").requireSuccess()
        val store = ConfigStore(base, null, 0L)
        fun apply(version: Long) =
            store.applyCandidate(base.copy(configRevision = ConfigRevision(version)), ConfigRevision(version), ApplySource.BackgroundRefresh, null, 0L)

        // Revision 3 is not newer than the current one, so it is rejected.
        assertTrue(apply(3) is ApplyResult.Rejected)
        // Revision 5 is applied as generation 1, and generation 1 is then reported as applied.
        assertEquals(1L, (apply(5) as ApplyResult.Applied).snapshot.generation)
        store.reportAppliedThrough(1L)
        // Revision 6 is applied as generation 2 but is never reported.
        assertEquals(2L, (apply(6) as ApplyResult.Applied).snapshot.generation)

        // Discarding drops the unreported generation 2, so the store falls back to revision 5, and
        // even revision 9 is then rejected.
        store.discardPendingApplied()
        assertEquals(5L, store.current.revision.version)
        assertTrue(apply(9) is ApplyResult.Rejected)
    }
}
