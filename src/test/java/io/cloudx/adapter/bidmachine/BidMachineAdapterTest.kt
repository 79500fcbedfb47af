/*
 * Tests the BidMachine adapter in two ways. One goes through the whole SDK, where
 * CloudXTestSupport's backend offers a bidmachine bidder. The other calls its Initializer and
 * factories directly. The cases cover shared init, banner and interstitial event order, one
 * revenue report for an MREC, the reward rules and the error mapping. The markup is JSON whose
 * keys creativeId, error, message and reward steer the outcome, as the assertions show.
 * BidMachine's static initialized flag is cleared before each test, so every test starts with the
 * network not initialized.
 */
package io.cloudx.adapter.bidmachine

import io.bidmachine.BidMachine
import io.cloudx.adapter.Heard
import io.cloudx.adapter.activity
import io.cloudx.adapter.adViewParams
import io.cloudx.adapter.bundle
import io.cloudx.adapter.context
import io.cloudx.adapter.idleMain
import io.cloudx.adapter.initParams
import io.cloudx.adapter.loadParams
import io.cloudx.adapter.params
import io.cloudx.adapter.resetField
import io.cloudx.adapter.rewardedParams
import io.cloudx.adapter.showParams
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.jni_bridge.JniBridge
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import android.os.Bundle
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BidMachineAdapterTest {
    /**
     * Writes false into the static "initialized" field of the BidMachine class.
     */
    @Before
    fun freshSdk() = resetField(BidMachine::class.java, "initialized", false)

    @Test
    fun theSdkInitializesBidMachineAndItsAdaptersLoadAndShowTheBid() {
        val support = CloudXTestSupport()
        // With this bidder registered, support.initialize starts BidMachine with appID "source-1",
        // which the next assertion checks.
        support.backend.addBidder(support.appKey, "bidmachine", JSONObject().put("appID", "source-1"))
        try {
            support.initialize()
            val factories = support.sdkContext.adapterFactories
            assertTrue(BidMachine.isInitialized())

            val banner = Heard(CloudXAdViewAdapterListener::class.java)
            factories.banners.getValue(AdNetwork.BidMachine)
                .create(adViewParams(banner.listener, """{"creativeId":"b1"}""", CloudXAdViewSize.MREC))
                .load(loadParams())
            idleMain()
            val view = banner.args("onAdLoaded")[0] as View
            assertEquals("b1", (banner.args("onAdLoaded")[1] as Bundle).getString("creative_id"))
            // The displayed and impression events are asserted only after the loaded view is
            // attached to a resumed activity and the looper has run.
            activity().setContentView(view)
            idleMain()
            assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdImpression"), banner.names)

            val interstitial = Heard(CloudXInterstitialAdapterListener::class.java)
            val adapter = factories.interstitials.getValue(AdNetwork.BidMachine)
                .create(params(interstitial.listener, """{"creativeId":"i1"}"""))
            adapter.load(loadParams())
            idleMain()
            // The interstitial is ready after load. After it is shown, it must report not ready,
            // so a shown ad cannot be shown again.
            assertTrue(adapter.isAdReady())
            adapter.show(showParams(activity()))
            idleMain()
            assertEquals(listOf("onAdLoaded", "onAdDisplayed", "onAdImpression", "onAdHidden"), interstitial.names)
            assertFalse(adapter.isAdReady())
        } finally {
            support.close()
        }
    }

    @Test
    fun aNetworkMrecThatImpressesOnAttachPaysItsRevenueOnce() {
        val support = CloudXTestSupport()
        support.backend.addBidder(support.appKey, "bidmachine", JSONObject().put("appID", "source-1"))
        support.backend.addAdUnit(support.appKey, "mrec-2", "mrec")
        // A bid at 0.4 for ad unit "mrec-2" from bidmachine, so the auction picks the BidMachine
        // adapter for this MREC.
        support.backend.addBid(support.appKey, "mrec-2", "bidmachine", 0.4, JSONObject().put("adm", """{"creativeId":"b1"}"""))
        val banner = Heard(CloudXAdViewListener::class.java)
        val revenue = Heard(CloudXAdRevenueListener::class.java)
        try {
            support.initialize()
            // An MREC: the bridge keeps its banners in the first activity that showed one, MraidBannerTest's.
            JniBridge.createMrec(activity(), "mrec-2", "centered", banner.listener, revenue.listener)
            JniBridge.loadMrec("mrec-2")
            // The display and revenue arrive from background work, so the test thread polls
            // instead of only idling the looper.
            waitUntil { "onAdDisplayed" in banner.names && revenue.names.isNotEmpty() }
            // Half a second more of main-thread time lets any second revenue report arrive before
            // the test asserts there was exactly one.
            idleMain(500)
            assertEquals(listOf("onAdRevenuePaid"), revenue.names)
            assertEquals("bidmachine", (revenue.args("onAdRevenuePaid")[0] as CloudXAd).networkName)
        } finally {
            // The bridge MREC is destroyed even on failure, so it does not leak into later tests
            // sharing the bridge.
            JniBridge.destroyMrec("mrec-2")
            support.close()
        }
    }

    @Test
    fun concurrentInitsShareOneSdkInitAndAMissingSourceIdFailsAllWaitersThenAllowsARetry() {
        fun initialize(vararg extras: Pair<String, Any>): Heard<CloudXAdapterInitListener> {
            val heard = Heard(CloudXAdapterInitListener::class.java)
            Initializer.initialize(initParams(heard.listener, bundle(*extras)))
            return heard
        }

        // Without appID, the init fails at once with invalid server extras, before any looper time
        // passes.
        val first = initialize()
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_SERVER_EXTRAS, (first.args("onInitializationFailed")[0] as CloudXError).code)

        val second = initialize("appID" to "source-1")
        val third = initialize("appID" to "source-1")
        // Both valid callers hear nothing at first because the network init is still running.
        // After idleMain, each hears onInitialized exactly once, and the earlier failure has not
        // blocked them.
        assertTrue(second.names.isEmpty() && third.names.isEmpty())
        idleMain()
        assertEquals(listOf("onInitialized"), second.names)
        assertEquals(listOf("onInitialized"), third.names)
        // Once initialized, even a call with no appID succeeds at once, so extras are not checked
        // again.
        assertEquals(listOf("onInitialized"), initialize().names)
    }

    @Test
    fun theRewardGoesOutOnceOnGrantOrOnCloseAndOnlyWhenEarnedOrForced() {
        // Initializes BidMachine directly, so the factories can be used without the SDK.
        BidMachine.initialize(context, "source-1", null)
        idleMain()
        // Loads and shows one rewarded ad, returning only its reward and hidden events in order.
        // onGrant goes in as the local extra cloudx_reward_on_grant.
        fun play(adm: String, extras: Bundle = Bundle(), onGrant: Boolean = false): List<String> {
            val heard = Heard(CloudXRewardedAdapterListener::class.java)
            val adapter = RewardedFactory.create(
                rewardedParams(heard.listener, adm, extras, mapOf("cloudx_reward_on_grant" to onGrant))
            )
            adapter.load(loadParams())
            idleMain()
            adapter.show(showParams(activity()))
            idleMain()
            return heard.names.filter { it == "onUserRewarded" || it == "onAdHidden" }
        }

        // Plain markup rewards once, before onAdHidden, in both modes. Markup with reward false
        // gets no reward unless the server extra shouldAlwaysRewardUser is true.
        assertEquals(listOf("onUserRewarded", "onAdHidden"), play("{}", onGrant = true))
        assertEquals(listOf("onUserRewarded", "onAdHidden"), play("{}"))
        assertEquals(listOf("onAdHidden"), play("""{"reward":false}"""))
        assertEquals(
            listOf("onUserRewarded", "onAdHidden"),
            play("""{"reward":false}""", bundle("shouldAlwaysRewardUser" to true)),
        )
    }

    @Test
    fun failuresMapToCloudXErrorsAndRefusedOrDestroyedLoadsStaySilent() {
        fun errorOf(heard: Heard<*>) = heard.args("onAdError")[0] as CloudXError

        val notReady = Heard(CloudXInterstitialAdapterListener::class.java)
        InterstitialFactory.create(params(notReady.listener, "{}")).load(loadParams())
        // Before BidMachine is initialized, a load fails at once with not initialized; no idleMain
        // is needed.
        assertEquals(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, errorOf(notReady).code)

        BidMachine.initialize(context, "source-1", null)
        idleMain()
        val noFill = Heard(CloudXInterstitialAdapterListener::class.java)
        InterstitialFactory.create(params(noFill.listener, """{"error":103,"message":"No fill"}""")).load(loadParams())
        idleMain()
        assertEquals(CloudXErrorCode.ADAPTER_NO_FILL, errorOf(noFill).code)
        // Network error 103 maps to no fill, with the message built as "[BidMachine] code:
        // message".
        assertEquals("[BidMachine] 103: No fill", errorOf(noFill).message)

        val oddSize = Heard(CloudXAdViewAdapterListener::class.java)
        // A 728 by 90 size is rejected as invalid configuration at load, with no looper time.
        AdViewFactory.create(adViewParams(oddSize.listener, "{}", CloudXAdViewSize(728, 90))).load(loadParams())
        assertEquals(CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION, errorOf(oddSize).code)

        val unshown = Heard(CloudXRewardedAdapterListener::class.java)
        // Showing a rewarded ad that was never loaded reports not ready.
        RewardedFactory.create(rewardedParams(unshown.listener, "{}")).show(showParams(activity()))
        assertEquals(CloudXErrorCode.ADAPTER_AD_NOT_READY, errorOf(unshown).code)

        val refused = Heard(CloudXInterstitialAdapterListener::class.java)
        InterstitialFactory.create(params(refused.listener, "{}")).load(loadParams(start = false))
        val destroyed = Heard(CloudXInterstitialAdapterListener::class.java)
        InterstitialFactory.create(params(destroyed.listener, "{}")).apply { load(loadParams()); destroy() }
        idleMain()
        // A load refused by tryStartNetworkRequest, and a load followed at once by destroy, must
        // both stay silent even after the looper runs.
        assertTrue(refused.names.isEmpty() && destroyed.names.isEmpty())
    }
}
