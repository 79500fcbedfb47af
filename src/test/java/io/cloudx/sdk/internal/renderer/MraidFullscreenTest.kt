/*
 * Loads and shows a rewarded CloudX MRAID ad through JniBridge and records each callback in heard.
 * The settle helper advances the activities started so far on every poll, so the full-screen
 * MraidAdActivity actually comes up. creative finds that activity's MraidWebView, and
 * creativeCloses sends it a "close" command over the CloudXMRAIDBridge web message channel. The
 * test checks that a close sent right after display is ignored, while the same close after 5 s of
 * main looper time hides the ad and grants the reward first.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.webkit.WebViewCompat
import examples.StartedActivities
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.internal.renderer.mraid.MraidAdActivity
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.jni_bridge.JniBridge
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MraidFullscreenTest {
    private lateinit var support: CloudXTestSupport
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = object : CloudXRewardedListener {
        override fun onAdLoaded(ad: CloudXAd) { heard += "loaded" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { heard += "failed ${error.formattedMessage}" }
        override fun onAdDisplayed(ad: CloudXAd) { heard += "displayed" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { heard += "displayFailed ${error.formattedMessage}" }
        override fun onAdClicked(ad: CloudXAd) { heard += "clicked" }
        override fun onAdHidden(ad: CloudXAd) { heard += "hidden" }
        // The reward label and amount come from the ad unit config in setUp, so they read as
        // "rewarded coins 5".
        override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { heard += "rewarded ${reward.label} ${reward.amount}" }
    }
    private val revenue = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(ad: CloudXAd) { heard += "revenue" }
    }

    @Before
    fun setUp() {
        support = CloudXTestSupport()
        support.backend.addAdUnit(
            support.appKey, "rew-1", "rewarded", JSONObject().put("reward", JSONObject().put("label", "coins").put("amount", 5)),
        )
        // A single cloudx MRAID bid at 2.0 is the only bid for "rew-1".
        support.backend.addBid(support.appKey, "rew-1", "cloudx", 2.0, JSONObject().put("creativeType", "MRAID").put("adm", "<div>Play</div>"))
    }

    @After
    fun tearDown() {
        JniBridge.destroyAllRewarded()
        // Waits for every rewarded ad to be gone before closing support.
        waitUntil { JniBridge.rewardedAds.isEmpty() }
        support.close()
    }

    private fun settle(condition: () -> Boolean) = waitUntil { StartedActivities.advance(); condition() }

    /**
     * Expects exactly one MraidAdActivity among the started activities; single() throws otherwise.
     */
    private fun creative(): MraidWebView = StartedActivities.current.filterIsInstance<MraidAdActivity>().single()
        .window.decorView.let { find(it) }!!

    private fun find(view: View): MraidWebView? = view as? MraidWebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    private fun creativeCloses() = WebViewCompat.postWebMessage(creative(), "CloudXMRAIDBridge", """{"cmd":"close"}""")

    @Test
    fun rewardedMraidShowsFullScreenAndClosesOnlyAfterItsDelay() {
        support.initialize()
        JniBridge.loadRewarded(support.context, "rew-1", listener, revenue)
        settle { heard.isNotEmpty() }
        assertEquals(listOf("loaded"), heard)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The last two arguments are passed as null.
        JniBridge.showRewarded(activity, "rew-1", null, null)
        settle { "revenue" in heard }
        assertEquals(listOf("loaded", "displayed", "revenue"), heard)

        creativeCloses()
        settle { true }
        // settle runs started activities once, and the close must still have been refused.
        assertFalse("the creative can't close the ad before its close delay", "hidden" in heard)

        // Moves the main looper clock on 5 s, so the close delay is expected to be over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        creativeCloses()
        settle { "hidden" in heard }
        // The reward is expected before hidden.
        assertEquals(listOf("loaded", "displayed", "revenue", "rewarded coins 5", "hidden"), heard)
        // A shown ad is used up, so the unit is no longer ready.
        assertFalse(JniBridge.isRewardedReady("rew-1"))
    }
}
