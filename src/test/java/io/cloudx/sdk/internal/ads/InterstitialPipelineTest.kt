/*
 * Drives interstitials end to end through JniBridge, against the local backend and the InMobi test
 * adapter. It checks that a bid loads and shows, and that failed or quality-blocked bids fall
 * through to lower ones. It also checks that an empty auction is no fill and that a load made
 * during a show keeps its new ad. Every listener callback appends a short string to heard, so the
 * tests can assert the exact callback order. tearDown clears the global quality gate and destroys
 * all interstitials, then waits until the bridge holds none, so no state carries into the next
 * test.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import io.cloudx.adapter.inmobi.InterstitialFactory
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdQualityGate
import io.cloudx.sdk.CloudXAdQualityRequest
import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.jni_bridge.JniBridge
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialPipelineTest {
    private lateinit var support: CloudXTestSupport
    /**
     * Callbacks may arrive on other threads, so a copy-on-write list lets them append while the
     * test reads.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = object : CloudXInterstitialListener {
        // Network and revenue are folded into one string, so a single equality checks both.
        override fun onAdLoaded(ad: CloudXAd) { heard += "loaded ${ad.networkName} ${ad.revenue}" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { heard += "failed ${error.code}" }
        override fun onAdDisplayed(ad: CloudXAd) { heard += "displayed ${ad.placement}" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { heard += "displayFailed ${error.code}" }
        override fun onAdClicked(ad: CloudXAd) { heard += "clicked" }
        override fun onAdHidden(ad: CloudXAd) { heard += "hidden" }
    }
    private val revenue = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(ad: CloudXAd) { heard += "revenue ${ad.revenue}" }
    }

    @Before
    fun setUp() {
        support = CloudXTestSupport()
        support.backend.addBidder(support.appKey, "inmobi")
        support.backend.addAdUnit(support.appKey, "inter-1", "interstitial")
    }

    @After
    fun tearDown() {
        CloudX.setAdQualityGate(null)
        JniBridge.destroyAllInterstitials()
        // Destruction completes asynchronously, so the test waits until the bridge's map is empty.
        waitUntil { JniBridge.interstitials.isEmpty() }
        support.close()
    }

    @Test
    fun bidFromTheAuctionLoadsAndShows() {
        // The bid price of 1.5 comes back as the ad's revenue in both the loaded and revenue
        // callbacks.
        support.backend.addBid(support.appKey, "inter-1", "inmobi", 1.5, JSONObject().put("adm", "ok"))
        support.initialize()
        JniBridge.loadInterstitial(support.context, "inter-1", listener, revenue)
        waitUntil { heard.isNotEmpty() }
        assertEquals(listOf("loaded inmobi 1.5"), heard)
        // single() also asserts that exactly one auction was run, and that it was for this unit.
        assertEquals("inter-1", support.backend.auctions.single().getString("adUnitId"))
        assertTrue(JniBridge.isInterstitialReady("inter-1"))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The "home" placement passed here shows up in the displayed callback.
        JniBridge.showInterstitial(activity, "inter-1", "home", null)
        waitUntil { "hidden" in heard }
        // The expected order is load, then display, then revenue, then hidden, all without the
        // test closing the ad.
        assertEquals(listOf("loaded inmobi 1.5", "displayed home", "revenue 1.5", "hidden"), heard)
        waitUntil { support.backend.events.any { it.getString("type") == "adRevenue" } }
    }

    @Test
    fun failedAndBlockedBidsFallToTheNextOneAndNoBidsIsNoFill() {
        // The 3.0 bid carries an adm that fails to load, the 2.0 bid names a domain the gate
        // blocks, and only the 1.0 bid can load.
        support.backend.addBid(support.appKey, "inter-1", "inmobi", 3.0, JSONObject().put("adm", "broken"))
        support.backend.addBid(support.appKey, "inter-1", "inmobi", 2.0, JSONObject().put("adm", "ok").put("adomain", org.json.JSONArray().put("blocked.example")))
        support.backend.addBid(support.appKey, "inter-1", "inmobi", 1.0, JSONObject().put("adm", "ok"))
        CloudX.setAdQualityGate(object : CloudXAdQualityGate {
            // The gate returns Blocked only for the listed domain; any other ad gets null, and the
            // 1.0 bid is expected to load.
            override suspend fun evaluate(request: CloudXAdQualityRequest) =
                if ("blocked.example" in request.advertiserDomains) CloudXAdQualityVerdict.Blocked("domain") else null
        })
        support.initialize()
        JniBridge.loadInterstitial(support.context, "inter-1", listener, revenue)
        waitUntil { heard.isNotEmpty() }
        // Only the lowest bid reached onAdLoaded; the failure of the 3.0 bid and the block of the
        // 2.0 bid raised no listener callback.
        assertEquals(listOf("loaded inmobi 1.0"), heard)

        // With the bids cleared and the ready ad destroyed, the next load finds no bid.
        support.backend.clearBids(support.appKey, "inter-1")
        JniBridge.destroyInterstitial("inter-1")
        JniBridge.loadInterstitial(support.context, "inter-1", listener, revenue)
        waitUntil { heard.size == 2 }
        assertEquals("failed ${CloudXErrorCode.NO_FILL}", heard[1])
    }

    @Test
    fun aLoadDuringAShowKeepsItsNewAdWhenTheShownOneCloses() {
        // The held adm keeps the shown ad open until InterstitialFactory.closeHeld is called
        // below.
        support.backend.addBid(support.appKey, "inter-1", "inmobi", 1.5, JSONObject().put("adm", "held"))
        support.initialize()
        JniBridge.loadInterstitial(support.context, "inter-1", listener, revenue)
        waitUntil { heard.isNotEmpty() }
        JniBridge.showInterstitial(Robolectric.buildActivity(Activity::class.java).setup().get(), "inter-1", "home", null)
        // Revenue means the show went through; the ad is still on screen.
        waitUntil { "revenue 1.5" in heard }

        support.backend.clearBids(support.appKey, "inter-1")
        support.backend.addBid(support.appKey, "inter-1", "inmobi", 1.0, JSONObject().put("adm", "ok"))
        // This second load runs while the first ad is still open.
        JniBridge.loadInterstitial(support.context, "inter-1", listener, revenue)
        waitUntil { "loaded inmobi 1.0" in heard }
        // Closing the shown ad raises hidden, yet the unit is still ready, so the 1.0 ad loaded
        // during the show was kept.
        InterstitialFactory.closeHeld()
        waitUntil { "hidden" in heard }
        assertTrue(JniBridge.isInterstitialReady("inter-1"))
    }
}
