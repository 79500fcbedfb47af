/*
 * Loads a CloudX MRAID banner through JniBridge against bids from the fake backend, and records
 * every listener and revenue callback as a string in heard. The first test checks the load,
 * display and revenue order. It then drives the creative's "open" command through the
 * CloudXMRAIDBridge web message channel and checks that a click needs a prior touch and that the
 * right activity is launched. The second test builds two banner units on one JniAdViewManager and
 * checks that showing the first still leaves it shown.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Intent
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.jni_bridge.JniBridge
import io.cloudx.sdk.jni_bridge.internal.JniAdViewManager
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.webkit.WebViewCompat
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import org.robolectric.Shadows.shadowOf
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MraidBannerTest {
    private lateinit var support: CloudXTestSupport
    /**
     * A thread-safe list, so callbacks and the test's waits can share it.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = object : CloudXAdViewListener {
        // Records the network name, so the test can check that the cloudx renderer won the load.
        override fun onAdLoaded(ad: CloudXAd) { heard += "loaded ${ad.networkName}" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { heard += "failed ${error.formattedMessage}" }
        override fun onAdDisplayed(ad: CloudXAd) { heard += "displayed" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { heard += "displayFailed" }
        override fun onAdClicked(ad: CloudXAd) { heard += "clicked" }
        override fun onAdHidden(ad: CloudXAd) { heard += "hidden" }
        override fun onAdExpanded(ad: CloudXAd) = Unit
        override fun onAdCollapsed(ad: CloudXAd) = Unit
    }
    private val revenue = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(ad: CloudXAd) { heard += "revenue ${ad.revenue}" }
    }

    @Before
    fun setUp() {
        support = CloudXTestSupport()
        // Each test gets a fresh support and a "banner-1" unit. tearDown destroys that banner
        // before closing support.
        support.backend.addAdUnit(support.appKey, "banner-1", "banner")
    }

    @After
    fun tearDown() {
        JniBridge.destroyBanner("banner-1")
        support.close()
    }

    @Test
    fun mraidBannerLoadsShowsAndCountsItsImpression() {
        support.backend.addBid(support.appKey, "banner-1", "cloudx", 0.8, JSONObject().put("creativeType", "MRAID").put("adm", "<div>Ad</div>"))
        support.initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        JniBridge.createHorizontalBanner(activity, "banner-1", "bottom_center", listener, revenue)
        waitUntil { heard.isNotEmpty() }
        assertEquals("loaded cloudx", heard[0])
        JniBridge.showBanner("banner-1")
        waitUntil { "revenue 0.8" in heard }
        // The exact list also shows that nothing else, such as a click, was reported yet.
        assertEquals(listOf("loaded cloudx", "displayed", "revenue 0.8"), heard)

        val creative = find(activity.window.decorView)!!
        val open = """{"cmd":"open","url":"https://advertiser.example/landing"}"""
        WebViewCompat.postWebMessage(creative, "CloudXMRAIDBridge", open)
        // The predicate is always true, so this is used only for what waitUntil runs before
        // checking it; the message sent without a touch must not count as a click.
        waitUntil { true }
        assertFalse("a click needs the user's touch", "clicked" in heard)
        // An ACTION_DOWN on the creative at (10, 10) is the user touch that lets the next open
        // count as a click.
        creative.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        WebViewCompat.postWebMessage(creative, "CloudXMRAIDBridge", open)
        waitUntil { "clicked" in heard }
        val opened = shadowOf(support.context).nextStartedActivity
        assertEquals("https://advertiser.example/landing", opened.dataString)

        val link = "intent://landing#Intent;scheme=https;end"
        WebViewCompat.postWebMessage(creative, "CloudXMRAIDBridge", JSONObject().put("cmd", "open").put("url", link).toString())
        // The earlier touch is expected to still allow this second open to be counted as a click.
        waitUntil { heard.count { it == "clicked" } == 2 }
        val launched = shadowOf(support.context).nextStartedActivity
        assertTrue("only a browsable activity may take a creative's link", launched.hasCategory(Intent.CATEGORY_BROWSABLE))
    }

    @Test
    fun aSecondBannerUnitLeavesTheFirstOneToShow() {
        support.backend.addAdUnit(support.appKey, "banner-2", "banner")
        support.initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = JniAdViewManager()
        manager.createHorizontalAdView(activity, "banner-1", "top_center", listener, revenue)
        manager.createHorizontalAdView(activity, "banner-2", "bottom_center", listener, revenue)
        // Both banners are created before one is shown, so creating "banner-2" must not hide
        // "banner-1".
        manager.show("banner-1")
        assertTrue(manager.adViewMap.getValue("banner-1").isShown)
        manager.destroy("banner-1")
        manager.destroy("banner-2")
    }

    /**
     * Searches the view tree depth first and returns the first MraidWebView it meets, or null if
     * there is none.
     */
    private fun find(view: View): MraidWebView? = view as? MraidWebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
}
