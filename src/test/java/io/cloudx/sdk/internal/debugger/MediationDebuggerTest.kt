/*
 * Runs the SDK's mediation debugger under Robolectric against the test support's fake backend and
 * reads its screens as text lines. Each test first registers ad units, bidders or bids with the
 * backend, then initializes, then opens the debugger through UnityBridge or JniBridge. The opened
 * helper waits for each new screen by polling StartedActivities. The tests cover the main listing
 * with its network sections, an ad unit's detail screen with a live test load and show, and the
 * Share report and Test Mode toggle. The Test Mode toggle is then checked again across a reset and
 * a second initialization.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Intent
import com.unity3d.player.UnityPlayer
import examples.Screens
import examples.StartedActivities
import io.cloudx.sdk.CloudXTestSupport
import io.cloudx.sdk.CloudXTestSupport.Companion.waitUntil
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.jni_bridge.JniBridge
import io.cloudx.sdk.jni_bridge.UnityBridge
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediationDebuggerTest {
    /**
     * Owns the fake backend and the app key for one test; tearDown closes it after every test.
     */
    private val support = CloudXTestSupport()
    private val backend = support.backend
    /**
     * A started, resumed plain Activity that hosts the debugger; it is built once per test
     * instance.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() = support.close()

    /** The screen that the app opened last, as the system shows it, once it shows [line]. */
    private fun opened(line: String): Activity {
        // Polls until the newest started screen has a line starting with the given prefix. The
        // predicate is true only when screen is non-null, so the !! after the loop relies on that,
        // and the result is always the last started screen, not an earlier one.
        var screen: Activity? = null
        waitUntil {
            // Lets pending startActivity calls turn into screens before the newest one is read.
            StartedActivities.advance()
            screen = StartedActivities.current.lastOrNull()
            // A null screen makes the let yield null, and "== true" turns that into false, so the
            // wait goes on.
            screen?.let { Screens.lines(it).any { text -> text.startsWith(line) } } == true
        }
        return screen!!
    }

    @Test
    fun listsTheAppSdkPrivacyAdUnitsAndNetworksOfTheLiveSession() {
        backend.addAdUnit(support.appKey, "banner-1", "banner")
        backend.addBidder(support.appKey, "mintegral")
        // The "fail" extra marks this bidder's config; the test expects inmobi under the
        // incomplete integrations.
        backend.addBidder(support.appKey, "inmobi", JSONObject().put("fail", "yes"))
        // The value 1 is expected to show as "\"Do Not Sell\" | true" on the main screen.
        UnityBridge.setDoNotSellState(1)
        assertNull(support.initialize())
        // This overload takes no activity, so the host must be set as UnityPlayer's current
        // activity before the call.
        UnityPlayer.currentActivity = host

        assertTrue(UnityBridge.showMediationDebugger())

        val debugger = opened("Package Name")
        val lines = Screens.lines(debugger)
        assertTrue(lines.toString(), lines.containsAll(listOf(
            "Account | ${support.appKey} (acct-${support.appKey})",
            "Plugin Version | 9.9.9",
            "\"Do Not Sell\" | true",
            "View Ad Units (1)",
        )))
        // Compares everything from the incomplete heading to the end of the screen, so order,
        // spacing and any extra or missing line all fail the test. Networks the server did not
        // configure are expected last, alphabetically.
        assertEquals(
            listOf(
                "INCOMPLETE SDK INTEGRATIONS",
                "inmobi | SDK 11.5.1 / Adapter 11.5.1.0 / Initialization failed",
                "mintegral | SDK 17.1.91 / Adapter 17.1.91.0 / Initialization failed",
                "COMPLETED SDK INTEGRATIONS",
                "cloudx | Built-in renderer",
                "NON-CONFIGURED SDK INTEGRATIONS",
            ) + listOf("bidmachine", "googleWaterfall", "meta", "moloco", "pangle").map { "$it | SDK Unknown / Adapter Unknown / Not in server config" },
            lines.subList(lines.indexOf("INCOMPLETE SDK INTEGRATIONS"), lines.size),
        )
        // Tapping a network row is expected to open its adapter screen, which reports the failed
        // initialization.
        Screens.tap(debugger, "inmobi")
        assertTrue("Initialization | Failed" in Screens.lines(opened("ADAPTER")))
    }

    @Test
    fun anAdUnitsDetailScreenShowsItsConfigAndLoadsAndShowsATestAd() {
        backend.addBidder(support.appKey, "inmobi")
        // The unit's name, not its id, is what the ad unit list shows and what the test taps.
        backend.addAdUnit(support.appKey, "debug-inter", "interstitial", JSONObject().put("name", "Level end").put("arbiterEnabled", true))
        backend.addBid(support.appKey, "debug-inter", "inmobi", 1.5, JSONObject().put("adm", "ok"))
        assertNull(support.initialize())
        JniBridge.showMediationDebugger(host)
        Screens.tap(opened("View Ad Units"), "View Ad Units")
        Screens.tap(opened("Level end"), "Level end")
        val detail = opened("INFO")
        assertTrue(Screens.lines(detail).toString(), Screens.lines(detail).containsAll(listOf(
            "== Level end ==", "Ad Format | INTERSTITIAL", "Show Confirmation Timeout | 10000 ms", "Arbiter Enabled | Yes",
            "Preload Enabled | Not set", "Load | Loads as the app would; Show puts the ad over this screen. | Tap to load",
        )))

        assertTrue(Screens.tap(detail, "Load"))
        waitUntil { "Show | Ready" in Screens.lines(detail) }
        // The 1.5 bid is expected to show with four decimals as 1.5000.
        assertTrue(Screens.lines(detail).containsAll(listOf("Winning Bidder | inmobi", "Price (USD) | 1.5000")))
        assertTrue(Screens.tap(detail, "Show"))
        // After Show, the row is expected to end in "Hidden" once the test ad closes, and to offer
        // loading again.
        waitUntil { Screens.lines(detail).any { it.endsWith("Hidden") } }
        assertTrue(Screens.lines(detail).any { it.endsWith("Tap to load again") })
    }

    @Test
    fun sharesAReportAndRequestsTestModeForTheNextLaunch() {
        backend.addAdUnit(support.appKey, "inter-1", "interstitial")
        assertNull(support.initialize())
        JniBridge.showMediationDebugger(host)
        val debugger = opened("Test Mode Enabled")

        // Clears earlier sends so that single() below sees only the share intent.
        StartedActivities.sent.clear()
        Screens.menu(debugger, "Share")
        waitUntil { StartedActivities.advance(); StartedActivities.sent.isNotEmpty() }
        // The shared text sits inside the wrapped intent under EXTRA_INTENT, not on the sent
        // intent itself.
        val report = StartedActivities.sent.single()
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, "inter-1: INTERSTITIAL, inter-1" in report && "Test Mode Enabled: false" in report)

        Screens.tap(debugger, "Test Mode Enabled")
        // The toggle only records a request; the row keeps saying a restart is needed.
        waitUntil { "Test Mode Enabled | Restart the app to apply | true (requested)" in Screens.lines(debugger) }

        // The next launch asks the server for test mode, which uses the request up.
        CXSdk.resetForTest()
        assertNull(support.initialize())
        // The config request of the new session must carry forceTestMode set to true.
        assertTrue(backend.configRequests.last().getBoolean("forceTestMode"))
        JniBridge.showMediationDebugger(host)
        assertTrue("Test Mode Enabled | true" in Screens.lines(opened("Test Mode Enabled")))
    }
}
