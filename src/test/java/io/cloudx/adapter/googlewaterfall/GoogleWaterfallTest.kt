/*
 * Tests the Google waterfall adapter, whose ads are loaded ahead of time by GooglePrefetchWorker
 * and handed out when an adapter loads. The first test configures placements through the backend
 * and waits for the SDK to start the worker in WorkerHolder. Each format's adapter then takes a
 * ready ad, and a format with no placement gets no fill. The second test drives the worker with
 * FakeLoader and a fake clock. It covers refilling on hand-out, dropping expired ads, retry
 * delays, pause and resume, and shutdown.
 */
package io.cloudx.adapter.googlewaterfall

import com.google.android.gms.ads.admanager.AdManagerAdView
import io.cloudx.adapter.Heard
import io.cloudx.adapter.activity
import io.cloudx.adapter.adViewParams
import io.cloudx.adapter.googlecommon.AdLoadCallbacks
import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.GooglePrefetchWorker.Companion.AD_TTL_MS
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PlacementType
import io.cloudx.adapter.googlecommon.WaterfallAdLoader
import io.cloudx.adapter.googlewaterfall.prefetch.GwNativeAd
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.loadParams
import io.cloudx.adapter.params
import io.cloudx.adapter.rewardedParams
import io.cloudx.adapter.showParams
import io.cloudx.adapter.testLogger
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleWaterfallTest {
    /**
     * Builds one placement entry with the adUnitId and format keys the waterfall config is read
     * from.
     */
    private fun placement(adUnitId: String, format: String) = JSONObject().put("adUnitId", adUnitId).put("format", format)

    @Test
    fun theSdkStartsThePrefetchAndTheAdaptersHandOutTheReadyAds() {
        val support = CloudXTestSupport()
        val placements = JSONArray()
            .put(placement("/6499/banner", "banner"))
            .put(placement("/6499/native", "native"))
            .put(placement("/6499/inter", "interstitial"))
            .put(placement("/6499/rewarded", "rewarded").put("bufferSize", 2))
        // The placement list goes under the bidder's googleWaterfallPlacements key, one placement
        // per format.
        support.backend.addBidder(support.appKey, "googleWaterfall", JSONObject().put("googleWaterfallPlacements", placements))
        try {
            support.initialize()
            // The worker is published from background work after init, so the test waits for it
            // and then idles so the prefetch loads can finish.
            waitUntil { WorkerHolder.get() != null }
            idleMain()
            val factories = support.sdkContext.adapterFactories

            val banner = Heard(CloudXAdViewAdapterListener::class.java)
            factories.banners.getValue(AdNetwork.GoogleWaterfall).create(adViewParams(banner.listener)).load(loadParams())
            // onAdLoaded is read right after load with no idling, because the banner comes
            // ready-made from the prefetch and is the AdManagerAdView for the banner placement.
            val view = banner.args("onAdLoaded")[0] as AdManagerAdView
            assertEquals("/6499/banner", view.adUnitId)
            activity().setContentView(view)
            idleMain()
            assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdImpression"), banner.names)

            val native = Heard(CloudXNativeAdAdapterListener::class.java)
            factories.nativeAds.getValue(AdNetwork.GoogleWaterfall).create(params(native.listener)).load(loadParams())
            assertTrue(native.args("onNativeAdLoaded")[0] is GwNativeAd)

            val interstitial = Heard(CloudXInterstitialAdapterListener::class.java)
            factories.interstitials.getValue(AdNetwork.GoogleWaterfall).create(params(interstitial.listener)).apply {
                load(loadParams())
                show(showParams(activity()))
            }
            idleMain()
            assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdImpression", "onAdHidden"), interstitial.names)

            val rewarded = Heard(CloudXRewardedAdapterListener::class.java)
            factories.rewardedAds.getValue(AdNetwork.GoogleWaterfall).create(rewardedParams(rewarded.listener)).apply {
                load(loadParams())
                show(showParams(activity()))
            }
            idleMain()
            assertTrue("onUserRewarded" in rewarded.names)

            // No MREC placement was configured, so nothing is ready and the load fails at once
            // with no fill.
            val nothingReady = Heard(CloudXAdViewAdapterListener::class.java)
            factories.banners.getValue(AdNetwork.GoogleWaterfall)
                .create(adViewParams(nothingReady.listener, size = io.cloudx.sdk.adapter.CloudXAdViewSize.MREC))
                .load(loadParams())
            assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, (nothingReady.args("onAdError")[0] as CloudXError).code)
        } finally {
            support.close()
        }
    }

    /**
     * Keeps the callbacks of each load, so the test decides when and how each load ends, and
     * records whether the worker detached or destroyed it.
     */
    private class FakeLoader : WaterfallAdLoader<String> {
        lateinit var callbacks: AdLoadCallbacks<String>
        var detached = false
        var destroyed = false
        override fun load(callbacks: AdLoadCallbacks<String>) {
            this.callbacks = callbacks
        }
        override fun pause() {}
        override fun resume() {}
        override fun detachForServe() {
            detached = true
        }
        override fun destroy() {
            destroyed = true
        }
    }

    @Test
    fun theWorkerRefillsAtHandOutDropsStaleAdsAndRetriesFailuresLaterAndLater() {
        val loaders = mutableListOf<FakeLoader>()
        var clock = 0L
        // Every loader the worker creates is appended, so loaders[i] is the i-th load started. The
        // worker reads time only through clock, which the test advances by hand.
        val worker = GooglePrefetchWorker(
            listOf(PlacementConfig("/1/banner", PlacementFormat.Banner, PlacementType.Gam)),
            testLogger,
            CoroutineScope(Dispatchers.Main),
            { FakeLoader().also(loaders::add) },
            now = { clock },
        )
        worker.start()
        // start begins the first load, but nothing has finished yet, so take returns null.
        assertNull(worker.take(PlacementFormat.Banner, null))

        loaders[0].callbacks.onLoaded("ad-1")
        assertNull(worker.take(PlacementFormat.Mrec, null))
        // A take for another format finds nothing. The banner take with the matching ad unit id
        // returns ad-1, detaches its loader for serving, and starts the next load at once, making
        // two loaders.
        assertEquals("ad-1", worker.take(PlacementFormat.Banner, "/1/banner"))
        assertTrue(loaders[0].detached)
        assertEquals(2, loaders.size)

        loaders[1].callbacks.onLoaded("ad-2")
        // Moving the clock forward by exactly AD_TTL_MS makes ad-2 stale: take returns null,
        // destroys that loader, and a third load begins.
        clock += AD_TTL_MS
        assertNull(worker.take(PlacementFormat.Banner, null))
        assertTrue(loaders[1].destroyed)

        loaders[2].callbacks.onFailed("code=3 no fill")
        // After the first failure no new load starts within 4.9 seconds, but one does by 5
        // seconds, bringing the count to four.
        idleMain(4_900)
        assertEquals(3, loaders.size)
        idleMain(100)
        loaders[3].callbacks.onFailed("code=3 no fill")
        // After the second failure, 9.9 seconds are not enough, so the retry delay has grown.
        idleMain(9_900)
        assertEquals(4, loaders.size)
        worker.pauseAll()
        // While paused, no load starts even after the 10-second mark. resumeAll then starts the
        // pending load at once, making five.
        idleMain(100)
        assertEquals(4, loaders.size)
        worker.resumeAll()
        assertEquals(5, loaders.size)

        worker.shutdown()
        // shutdown destroys the load still in progress.
        assertTrue(loaders[4].destroyed)
    }
}
