/*
 * Robolectric tests drive GartelorBridge against the test backend from GartelorTestSupport. Each
 * test calls bridge methods, then waits with await on a callback name such as OnStatusChanged and
 * checks the text that callback received. initialize must run first, and it waits until
 * Gartelor.controller exists. Tests that need a linked user call backend.link for the same key and
 * gaid ("k1", "u1") before initialize. Without that call, the status comes back eligible.
 */
package co.gartelor.sdk

import android.widget.ImageButton
import co.gartelor.sdk.android.R
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.bridge.GartelorBridge
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.InAppScreenDialog

@RunWith(RobolectricTestRunner::class)
class GartelorBridgeTest : GartelorTestSupport() {
    override val unityTarget: String? = GartelorBridge.GAME_OBJECT_NAME

    /**
     * extra is pasted right after the closing quote of backendUrl, so it must start with a comma,
     * for example ,"name":1.
     */
    private fun initialize(extra: String = "") {
        GartelorBridge.initialize(activity, """{"integrationKey":"k1","gaid":"u1","backendUrl":"${backend.url}"$extra}""")
        // Later steps such as tracker.flush use the controller, so they can only start once it is
        // set.
        awaitUntil("controller") { Gartelor.controller != null }
    }

    @Test
    fun initializeReportsStatusAndNativeLogs() {
        initialize()
        // No backend.link was made, so the reported status is eligible.
        assertEquals("eligible", Json.parseToJsonElement(await("OnStatusChanged")).jsonObject["status"]!!.jsonPrimitive.content)
        assertTrue(await("OnNativeLog").contains("\"level\""))
    }

    @Test
    fun rejectedInputGivesTheBridgesOwnError() {
        // Three separate failures, each with its own marker: unparsable JSON gives
        // invalidConfiguration, an empty integrationKey gives a message naming the field, and a
        // truncated array gives unexpected.
        GartelorBridge.initialize(activity, "{not json")
        assertTrue(await("OnError").contains("\"invalidConfiguration\""))
        // Clearing between steps makes the next await match the following call's OnError, not the
        // one already received.
        messages.clear()
        GartelorBridge.initialize(activity, """{"integrationKey":"","gaid":"u1","backendUrl":"${backend.url}"}""")
        assertTrue(await("OnError").contains("integrationKey must not be empty"))
        messages.clear()
        GartelorBridge.trackNotificationsShow("[1,")
        assertTrue(await("OnError").contains("\"unexpected\""))
    }

    @Test
    fun messagesFromTheBackendReachTheEngine() {
        backend.link("k1", "u1")
        initialize()
        await("OnStatusChanged")
        val coins = """{"coins":7,"inPlayerCurrency":{"amount":"0.07","currency":"EUR"},"inUsd":{"amount":"0.08","currency":"USD"}}"""
        val task = """{"id":"t1","kind":"main","title":"Win","reward":$coins,"completedAt":"2026-01-01T00:00:00Z","actualReward":$coins}"""
        // Five message types are queued for k1/u1, and a single fetchNotifications must deliver
        // each one to its own callback.
        for (m in listOf(
            """{"type":"notification","id":"n1","title":"Hi","body":"b"}""",
            """{"type":"inGameRewardGrant","id":"g1","rewards":[{"amount":2,"code":"gold"}]}""",
            """{"type":"balanceChanged","id":"b1","balance":$coins,"change":$coins}""",
            """{"type":"taskCompleted","id":"c1","task":$task}""",
            """{"type":"progress","id":"p1","timestamp":"2026-01-01T00:00:00Z","balance":$coins,"earned":$coins,"pending":[],"completed":[$task],"expired":[]}""",
        )) backend.queueMessage("k1", "u1", Json.parseToJsonElement(m).jsonObject)
        GartelorBridge.fetchNotifications()
        assertTrue(await("OnNotifications").contains("n1"))
        assertTrue(await("OnInGameRewardGrantRequested").contains("\"gold\""))
        assertTrue(await("OnBalanceChanged").contains("\"amount\":\"0.07\""))
        assertTrue(await("OnTaskCompleted").contains("\"t1\""))
        // The progress message lists one completed task, which should make hasProgress true.
        assertTrue(await("OnProgressUpdated").contains("\"hasProgress\":true"))
    }

    @Test
    fun screensReportPresentedAndDismissed() {
        backend.link("k1", "u1")
        initialize()
        await("OnStatusChanged")
        GartelorBridge.showOffer(activity)
        assertEquals("""{"screen":"offer"}""", await("OnScreenPresented"))
        // The close button of the latest dialog ends the screen as cancelled, with a null error.
        val dialog = ShadowDialog.getLatestDialog() as InAppScreenDialog
        dialog.findViewById<ImageButton>(R.id.gartelorCloseButton)!!.performClick()
        assertEquals("""{"screen":"offer","result":"cancelled","error":null}""", await("OnScreenDismissed"))
    }

    @Test
    fun trackingCallsReachTheBackendAndQuittingSilencesTheBridge() {
        initialize()
        await("OnStatusChanged")
        GartelorBridge.trackNotificationsShow("""{"notificationIds":["n1","n2"]}""")
        GartelorBridge.trackNotificationClick("n1")
        GartelorBridge.trackPromoLoad("eligible")
        GartelorBridge.trackPromoClick("linked")
        // "sideways" is not a status; the check below expects exactly one promo click, carrying
        // "linked", so this call must produce no event.
        GartelorBridge.trackPromoClick("sideways")
        GartelorBridge.trackPopupShow()
        GartelorBridge.trackPopupCtaClick()
        GartelorBridge.trackPopupDismiss()
        GartelorBridge.trackInGameRewardGrantDelivered("g1")
        val expected = listOf(
            "link_notifications_show", "link_notification_click", "link_promo_load", "link_promo_click",
            "link_popup_show", "link_popup_cta_click", "link_popup_dismiss", "link_in_game_reward_grant_delivered",
        )
        val controller = Gartelor.controller!!
        // The tracker is flushed on every try, and the loop runs until the backend holds all eight
        // event names.
        awaitUntil("events") {
            runSdk { controller.tracker.flush("test") }
            backend.events("k1", "u1").map { it["name"]!!.jsonPrimitive.content }.containsAll(expected)
        }
        val clicks = backend.events("k1", "u1").filter { it["name"]!!.jsonPrimitive.content == "link_promo_click" }
        assertEquals("linked", clicks.single()["payload"]!!.jsonObject["state"]!!.jsonPrimitive.content)
        // Once the player is quitting, showOffer must send no message within 300 ms.
        GartelorBridge.notifyPlayerQuitting()
        messages.clear()
        GartelorBridge.showOffer(activity)
        settle(300)
        assertTrue(messages.isEmpty())
    }
}
