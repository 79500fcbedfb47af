/*
 * Loads a CloudX VAST interstitial with a 10 s video and a 5 s skip offset, and shows it in a
 * VastAdActivity. The test then plays the player's side itself by posting "playing" and "progress"
 * events to the CloudXVASTBridge web message channel while advancing the main looper. Once the
 * position reaches the offset, the test expects the Skip button to be visible, and clicking it
 * should hide the ad. The backend is expected to log the start, first quartile, impression and
 * skip tracking hits. A second test calls resolveSkipFloor directly to check the order in which
 * the skip floor is chosen.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.webkit.WebViewCompat
import examples.StartedActivities
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.internal.renderer.vast.VastAdActivity
import io.cloudx.sdk.internal.renderer.vast.VastSkipOffset
import io.cloudx.sdk.internal.renderer.vast.VastWebView
import io.cloudx.sdk.internal.renderer.vast.resolveSkipFloor
import io.cloudx.sdk.jni_bridge.JniBridge
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VastInterstitialTest {
    private lateinit var support: CloudXTestSupport
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = object : CloudXInterstitialListener {
        override fun onAdLoaded(ad: CloudXAd) { heard += "loaded" }
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { heard += "failed ${error.formattedMessage}" }
        override fun onAdDisplayed(ad: CloudXAd) { heard += "displayed" }
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { heard += "displayFailed" }
        override fun onAdClicked(ad: CloudXAd) { heard += "clicked" }
        override fun onAdHidden(ad: CloudXAd) { heard += "hidden" }
    }
    private val revenue = object : CloudXAdRevenueListener {
        override fun onAdRevenuePaid(ad: CloudXAd) { heard += "revenue" }
    }

    /**
     * Skip offset 00:00:05 of a 00:00:10 duration. The test expects the start, firstQuartile, skip
     * and impression URLs to show up as query strings in support.backend.trackingHits.
     */
    private val vast = """
        <VAST version="3.0"><Ad><InLine>
          <Impression>{backend}/track?e=impression</Impression>
          <Error>{backend}/track?e=error&amp;code=[ERRORCODE]</Error>
          <Creatives><Creative><Linear skipoffset="00:00:05">
            <Duration>00:00:10</Duration>
            <TrackingEvents>
              <Tracking event="start">{backend}/track?e=start</Tracking>
              <Tracking event="firstQuartile">{backend}/track?e=q1</Tracking>
              <Tracking event="skip">{backend}/track?e=skip</Tracking>
            </TrackingEvents>
            <MediaFiles><MediaFile type="video/mp4">{backend}/media/2048</MediaFile></MediaFiles>
          </Linear></Creative></Creatives>
        </InLine></Ad></VAST>
    """.trimIndent()

    @Before
    fun setUp() {
        support = CloudXTestSupport()
        support.backend.addAdUnit(support.appKey, "inter-v", "interstitial")
        support.backend.addBid(support.appKey, "inter-v", "cloudx", 3.0, JSONObject().put("creativeType", "VAST").put("adm", vast))
    }

    @After
    fun tearDown() {
        JniBridge.destroyAllInterstitials()
        waitUntil { JniBridge.interstitials.isEmpty() }
        support.close()
    }

    private fun settle(condition: () -> Boolean) = waitUntil { StartedActivities.advance(); condition() }

    /**
     * Depth-first search for the first view that the match accepts, cast unchecked to T, so the
     * match must only accept views of type T.
     */
    private fun <T : View> find(view: View, match: (View) -> Boolean): T? =
        (if (match(view)) view else null) as T?
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find<T>(g.getChildAt(it), match) } }

    @Test
    fun vastVideoPlaysTracksItsEventsAndSkipsAfterItsOffset() {
        support.initialize()
        JniBridge.loadInterstitial(support.context, "inter-v", listener, revenue)
        settle { heard.isNotEmpty() }
        assertEquals(listOf("loaded"), heard)

        JniBridge.showInterstitial(Robolectric.buildActivity(Activity::class.java).setup().get(), "inter-v", "level", null)
        settle { "displayed" in heard }
        val container = StartedActivities.current.filterIsInstance<VastAdActivity>().single().window.decorView
        val player = find<VastWebView>(container) { it is VastWebView }!!
        // Posts one player event to the creative as JSON text.
        fun player(event: JSONObject) = WebViewCompat.postWebMessage(player, "CloudXVASTBridge", event.toString())
        player(JSONObject().put("event", "playing"))
        // Sends 21 progress events from 0 to 5000 ms in steps of 250 ms, each followed by 250 ms
        // of looper time. 2500 ms is a quarter of 10000 ms, which covers the first quartile, and
        // 5000 ms reaches the skip offset.
        for (position in 0..5_000L step 250) {
            player(JSONObject().put("event", "progress").put("positionMs", position).put("durationMs", 10_000))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        }
        settle { "revenue" in heard }
        // The Skip button is found by its text.
        val skip = find<Button>(container) { it is Button && it.text == "Skip" }!!
        assertEquals(View.VISIBLE, skip.visibility)
        skip.performClick()
        settle { "hidden" in heard }
        // Skipping ends with hidden and no click.
        assertEquals(listOf("loaded", "displayed", "revenue", "hidden"), heard)
        waitUntil { support.backend.trackingHits.containsAll(listOf("e=start", "e=q1", "e=impression", "e=skip")) }
    }

    @Test
    fun skipFloorIsThePlayerDelayThenTheVastOffsetThenFiveSeconds() {
        // The first argument wins whenever it is finite, so it gives 2 s over the 7 s offset.
        assertEquals(2.seconds, resolveSkipFloor(2.seconds, VastSkipOffset.Time(7.seconds), 30.seconds))
        assertEquals(7.seconds, resolveSkipFloor(kotlin.time.Duration.INFINITE, VastSkipOffset.Time(7.seconds), 30.seconds))
        // A percent offset is taken of the third argument: 25% of 30 s gives 7.5 s.
        assertEquals(7.5.seconds, resolveSkipFloor(kotlin.time.Duration.INFINITE, VastSkipOffset.Percent(25.0), 30.seconds))
        // With an infinite third argument a percent can't be resolved, so the floor falls back to
        // 5 s, as it does below with no offset.
        assertEquals(5.seconds, resolveSkipFloor(kotlin.time.Duration.INFINITE, VastSkipOffset.Percent(25.0), kotlin.time.Duration.INFINITE))
        assertTrue(resolveSkipFloor(kotlin.time.Duration.INFINITE, null, 30.seconds) == 5.seconds)
    }
}
