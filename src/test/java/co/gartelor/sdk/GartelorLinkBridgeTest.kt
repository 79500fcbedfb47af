/*
 * Drives GartelorLinkBridge with JSON strings, as a game engine would, and reads results from the
 * UnityPlayer messages collected for the target named by unityTarget. Each bridge call is followed
 * by await on a method name such as OnStatusChanged or OnError. await waits for a message of that
 * method and returns the last one. No return values are used; every result comes from these
 * messages.
 */
package co.gartelor.sdk

import android.content.Intent
import android.widget.ImageButton
import co.gartelor.link.bridge.GartelorLinkBridge
import co.gartelor.sdk.android.R
import co.gartelor.sdk.api.Gartelor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import unnamed.InAppScreenDialog

/** The link face through its engine bridge, against the local backend. */
@RunWith(RobolectricTestRunner::class)
class GartelorLinkBridgeTest : GartelorTestSupport() {
    /**
     * Only messages sent to the GartelorLink game object are recorded; messages to any other
     * target are ignored.
     */
    override val unityTarget: String? = "GartelorLink"

    /**
     * Initializes with key k1 and advertisingId u1, the pair the backend is seeded with. Returns
     * the status field of the first OnStatusChanged message.
     */
    private fun initialize(appName: String = "com.example.game"): String {
        GartelorLinkBridge.initialize(
            activity,
            """{"apiKey":"k1","userId":"acc-1","advertisingId":"u1","appName":"$appName","backendUrl":"${backend.url}"}""",
        )
        return Json.parseToJsonElement(await("OnStatusChanged")).jsonObject["status"]!!.jsonPrimitive.content
    }

    private fun startedUrl() = shadowOf(activity.application).nextStartedActivity.let {
        assertEquals(Intent.ACTION_VIEW, it.action); it.dataString!!
    }

    @Test
    fun initializeReportsStatus() {
        assertEquals("eligible", initialize())
    }

    @Test
    fun rejectedInitializeGivesOnError() {
        // Malformed JSON is reported as invalidConfiguration. messages is cleared afterwards so
        // the second await cannot return this first error.
        GartelorLinkBridge.initialize(activity, "{nope")
        assertTrue(await("OnError").contains("invalidConfiguration"))
        messages.clear()
        // This config has no appName, and the bridge reports that through the error text.
        GartelorLinkBridge.initialize(activity, """{"apiKey":"k1","advertisingId":"u1","backendUrl":"${backend.url}"}""")
        assertTrue(await("OnError").contains("Advertiser package name not provided"))
    }

    @Test
    fun linkingAndEngageOpenTheLinkingPage() {
        initialize()
        GartelorLinkBridge.startLinking(activity, "banner")
        // The started activity shows up only after the bridge call, so the test waits for it
        // before reading it.
        awaitUntil("linking") { shadowOf(activity.application).peekNextStartedActivity() != null }
        assertTrue(startedUrl().contains("placement=banner"))
        GartelorLinkBridge.engage(activity)
        awaitUntil("engage") { shadowOf(activity.application).peekNextStartedActivity() != null }
        // engage passes the bridge's userId through as account_id.
        assertTrue(startedUrl().contains("placement=reward_hub&account_id=acc-1"))
    }

    @Test
    fun screensAndNotificationsWhenLinked() {
        backend.link("k1", "u1")
        assertEquals("linked", initialize())
        GartelorLinkBridge.showRewardHub(activity)
        assertEquals("""{"screen":"reward_hub"}""", await("OnScreenPresented"))
        (ShadowDialog.getLatestDialog() as InAppScreenDialog).findViewById<ImageButton>(R.id.gartelorCloseButton)!!.performClick()
        assertTrue(await("OnScreenDismissed").contains("cancelled"))
        backend.queueMessage("k1", "u1", Json.parseToJsonElement("""{"type":"notification","id":"n9","title":"T","body":"B"}""").jsonObject)
        GartelorLinkBridge.fetchNotifications()
        assertTrue(await("OnNotifications").contains("n9"))
    }

    @Test
    fun trackedEventsGoOutWhenTheAppMovesToTheBackground() {
        initialize()
        GartelorLinkBridge.trackPopupShow()
        GartelorLinkBridge.trackPromoClick("eligible")
        // Only one link_promo_click may reach the backend, so this second call, with a different
        // value, must send nothing.
        GartelorLinkBridge.trackPromoClick("sideways")
        awaitUntil("controller") { Gartelor.controller != null }
        // Waits for the controller and lets queued calls settle before the stop, so the flush on
        // going to the background includes them.
        settle(500)
        activityController.pause().stop()
        awaitUntil("flush") {
            backend.events("k1", "u1").map { it["name"]!!.jsonPrimitive.content }.containsAll(listOf("link_popup_show", "link_promo_click"))
        }
        assertEquals(1, backend.events("k1", "u1").count { it["name"]!!.jsonPrimitive.content == "link_promo_click" })
    }
}
