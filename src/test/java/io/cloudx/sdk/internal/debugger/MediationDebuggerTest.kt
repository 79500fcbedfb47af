package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.content.Intent
import com.unity3d.player.UnityPlayer
import examples.Screens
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
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediationDebuggerTest {
    private val support = CloudXTestSupport()
    private val backend = support.backend
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() = support.close()

    /** Opens the screen that [from] started, as the system would, once it shows [line]. */
    private fun opened(from: Activity, line: String): Activity {
        val screen = Screens.open(shadowOf(from).nextStartedActivity).get()
        waitUntil { Screens.lines(screen).any { it.startsWith(line) } }
        return screen
    }

    @Test
    fun listsTheAppSdkPrivacyAdUnitsAndNetworksOfTheLiveSession() {
        backend.addAdUnit(support.appKey, "banner-1", "banner")
        backend.addBidder(support.appKey, "mintegral")
        backend.addBidder(support.appKey, "inmobi", JSONObject().put("fail", "yes"))
        UnityBridge.setDoNotSellState(1)
        assertNull(support.initialize())
        UnityPlayer.currentActivity = host

        assertTrue(UnityBridge.showMediationDebugger())

        val debugger = opened(host, "Package Name")
        val lines = Screens.lines(debugger)
        assertTrue(lines.toString(), lines.containsAll(listOf(
            "Account | ${support.appKey} (acct-${support.appKey})",
            "Plugin Version | 9.9.9",
            "\"Do Not Sell\" | true",
            "View Ad Units (1)",
        )))
        assertEquals(
            listOf(
                "INCOMPLETE SDK INTEGRATIONS",
                "inmobi | SDK 11.5.1 / Adapter 11.5.1.0 / Initialization failed",
                "mintegral | SDK 17.1.91 / Adapter 17.1.91.0 / Initializer not found",
                "COMPLETED SDK INTEGRATIONS",
                "cloudx | Built-in renderer",
            ),
            lines.subList(lines.indexOf("INCOMPLETE SDK INTEGRATIONS"), lines.size),
        )
        Screens.tap(debugger, "inmobi")
        assertTrue("Initialization | Failed" in Screens.lines(opened(debugger, "ADAPTER")))
    }

    @Test
    fun anAdUnitsDetailScreenShowsItsConfigAndLoadsATestAd() {
        backend.addAdUnit(support.appKey, "inter-1", "interstitial", JSONObject().put("name", "Level end").put("arbiterEnabled", true))
        assertNull(support.initialize())
        JniBridge.showMediationDebugger(host)
        val debugger = opened(host, "View Ad Units")
        Screens.tap(debugger, "View Ad Units")
        val units = opened(debugger, "Level end")
        Screens.tap(units, "Level end")
        val detail = opened(units, "INFO")

        val lines = Screens.lines(detail)
        assertTrue(lines.toString(), lines.containsAll(listOf(
            "== Level end ==", "Ad Format | INTERSTITIAL", "Bid Response Timeout | 3000 ms", "Arbiter Enabled | Yes",
            "Preload Enabled | Not set", "Load | Loads as the app would; Show puts the ad over this screen. | Tap to load",
        )))
    }

    @Test
    fun sharesAReportAndRequestsTestModeForTheNextLaunch() {
        backend.addAdUnit(support.appKey, "inter-1", "interstitial")
        assertNull(support.initialize())
        JniBridge.showMediationDebugger(host)
        val debugger = opened(host, "Test Mode Enabled")

        Screens.menu(debugger, "Share")
        waitUntil { shadowOf(debugger).peekNextStartedActivity() != null }
        val report = shadowOf(debugger).nextStartedActivity
            .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(report, "inter-1: INTERSTITIAL, inter-1" in report && "Test Mode Enabled: false" in report)

        Screens.tap(debugger, "Test Mode Enabled")
        waitUntil { "Test Mode Enabled | Restart the app to apply | true (requested)" in Screens.lines(debugger) }

        // The next launch asks the server for test mode, which uses the request up.
        CXSdk.resetForTest()
        assertNull(support.initialize())
        assertTrue(backend.configRequests.last().getBoolean("forceTestMode"))
        JniBridge.showMediationDebugger(host)
        assertTrue("Test Mode Enabled | true" in Screens.lines(opened(host, "Test Mode Enabled")))
    }
}
