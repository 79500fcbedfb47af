/*
 * Robolectric tests of what the running SDK does: linking in the browser or in an in-app dialog,
 * screens, backend messages, notification polling, event tracking, errors before init, and
 * advertising-id lookups. Each test seeds the local backend with link, queueMessage or setConfig,
 * calls initSdk, and drives public Gartelor calls through runSdk or a Default-dispatcher
 * coroutine. It then checks the callbacks, the status, the started intents or the events the
 * backend got. sentEvents forces a tracker flush first, so event checks don't depend on when the
 * SDK flushes by itself.
 */
package co.gartelor.sdk

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.widget.ImageButton
import co.gartelor.sdk.android.R
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorBalanceChange
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorNotification
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.GartelorTaskCompletion
import co.gartelor.sdk.api.GartelorTrackingEventType
import com.google.android.gms.ads.identifier.AdvertisingIdServiceBinder
import com.google.android.gms.appset.AppSet
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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
import org.robolectric.shadows.ShadowLog
import unnamed.InAppScreenDialog

@RunWith(RobolectricTestRunner::class)
class GartelorJobsTest : GartelorTestSupport() {
    /**
     * Queues a raw JSON message for user u1 under key k1, the identifiers that config() uses by
     * default.
     */
    private fun message(json: String) = backend.queueMessage("k1", "u1", Json.parseToJsonElement(json).jsonObject)

    /**
     * Flushes the tracker off the main thread, then returns the name of every event the backend
     * holds for k1/u1. It needs a live controller, so call it only after initSdk.
     */
    private fun sentEvents(): List<String> {
        val controller = Gartelor.controller!!
        runSdk { controller.tracker.flush("test") }
        return backend.events("k1", "u1").map { it["name"]!!.jsonPrimitive.content }
    }

    /**
     * Takes the next activity the app started, which must be an ACTION_VIEW intent, and returns
     * its URL. Reading it consumes it, so a second call returns the following one.
     */
    private fun startedUrl(): String = shadowOf(activity.application).nextStartedActivity.let {
        assertEquals(Intent.ACTION_VIEW, it.action); it.dataString!!
    }

    @Test
    fun linkedUserGetsLinkedStatusWithScreens() {
        // Linking u1 on the backend before init makes the first status Linked rather than
        // Eligible.
        backend.link("k1", "u1")
        initSdk()
        val status = Gartelor.status as GartelorStatus.Linked
        assertTrue(status.canShowRewardHub && status.canShowOffer)
    }

    @Test
    fun engageStartsLinkingWhenEligible() {
        initSdk()
        // For an eligible user, engage starts linking, so a browser intent tagged with the
        // reward_hub placement is expected.
        runSdk { Gartelor.engage(activity) }
        val url = startedUrl()
        assertTrue(url, url.startsWith(backend.url + "/link?u=k1%2Fu1&click_id=") || url.contains("placement=reward_hub"))
        assertTrue(url, url.contains("placement=reward_hub"))
    }

    @Test
    fun linkingInTheBrowserCompletesWhenTheUserComesBack() {
        val completed = mutableListOf<String>()
        Gartelor.onLinkCompleted = { completed += it }
        // The accountId set here has to appear in the linking URL as account_id.
        initSdk(config().copy(accountId = "acc-7"))
        runSdk { Gartelor.startLinking(activity) }
        val url = startedUrl()
        assertTrue(url, url.contains("placement=popup") && url.contains("account_id=acc-7"))
        // The browser opens the linking page, which links the user on the backend.
        (URL(url).openConnection() as HttpURLConnection).run { assertEquals(200, responseCode); disconnect() }
        // The sleep and the wait for a session_change event make sure the background was recorded
        // before the activity resumes. The test expects the completion only once the foreground
        // returns.
        activityController.pause().stop()
        Thread.sleep(800)
        awaitUntil("background") { "session_change" in sentEvents() }
        activityController.start().resume()
        awaitUntil("link completed") { completed.isNotEmpty() }
        assertTrue(Gartelor.status is GartelorStatus.Linked)
    }

    @Test
    fun rewardHubOpensInADialogAndReportsItsDismissal() {
        backend.link("k1", "u1")
        initSdk()
        val presented = mutableListOf<GartelorScreen>()
        val dismissed = mutableListOf<Pair<GartelorScreen, GartelorInAppScreenResult>>()
        Gartelor.onScreenPresented = { presented += it }
        Gartelor.onScreenDismissed = { s, r -> dismissed += s to r }
        // showRewardHub runs in its own coroutine while the test works the dialog. job.isCompleted
        // later shows that the call returned after the dismissal.
        val job = CoroutineScope(Dispatchers.Default).launch { Gartelor.showRewardHub(activity) }
        awaitUntil("dialog") { (ShadowDialog.getLatestDialog() as? InAppScreenDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as InAppScreenDialog
        // The user parameter is accepted with the slash either encoded or raw.
        assertTrue(dialog.url.startsWith(backend.url + "/hub?u=k1%2Fu1") || dialog.url.startsWith(backend.url + "/hub?u=k1/u1"))
        awaitUntil("presented") { presented == listOf(GartelorScreen.REWARD_HUB) }
        // The close button must end the screen with a Cancelled result and a
        // link_reward_hub_closed event.
        dialog.findViewById<ImageButton>(R.id.gartelorCloseButton)!!.performClick()
        awaitUntil("dismissed") { job.isCompleted && dismissed.isNotEmpty() }
        assertEquals(listOf(GartelorScreen.REWARD_HUB to GartelorInAppScreenResult.Cancelled), dismissed)
        assertTrue("link_reward_hub_closed" in sentEvents())
    }

    @Test
    fun messagesReachTheirCallbacksAndBadOnesAreDropped() {
        backend.link("k1", "u1")
        initSdk()
        val notifications = mutableListOf<GartelorNotification>()
        val grants = mutableListOf<GartelorInGameRewardGrant>()
        val balances = mutableListOf<GartelorBalanceChange>()
        val tasks = mutableListOf<GartelorTaskCompletion>()
        val progress = mutableListOf<GartelorProgress?>()
        Gartelor.onNotifications = { notifications += it }
        Gartelor.onInGameRewardGrantRequested = { grants += it }
        Gartelor.onBalanceChanged = { balances += it }
        Gartelor.onTaskCompleted = { tasks += it }
        Gartelor.onProgressUpdated = { progress += it }
        // One coin amount is reused everywhere: the task embeds it twice, and the other messages
        // use it for balance, change and earned.
        val coins = """{"coins":50,"inPlayerCurrency":{"amount":"0.5","currency":"EUR"},"inUsd":{"amount":0.55,"currency":"USD"}}"""
        val task = """{"id":"t1","kind":"daily","title":"Play","reward":$coins,"completedAt":"2026-01-01T00:00:00Z","actualReward":$coins}"""
        // Of the seven messages, g2 has an empty rewards list and somethingNew is an unknown type.
        // The assertions expect both to be dropped without holding up the rest, so grants holds
        // only g1.
        message("""{"type":"notification","id":"n1","title":"Hi","body":"You earned","display":"tray"}""")
        message("""{"type":"inGameRewardGrant","id":"g1","rewards":[{"amount":5,"code":"gems"}]}""")
        message("""{"type":"inGameRewardGrant","id":"g2","rewards":[]}""")
        message("""{"type":"somethingNew","id":"x1"}""")
        message("""{"type":"balanceChanged","id":"b1","balance":$coins,"change":$coins}""")
        message("""{"type":"taskCompleted","id":"c1","task":$task}""")
        message("""{"type":"progress","id":"p1","timestamp":"2026-01-01T00:00:00Z","balance":$coins,"earned":$coins,"pending":[],"expired":[]}""")
        // One fetch delivers the whole queue. The wait is on progress and tasks, the last two
        // messages queued.
        runSdk { Gartelor.fetchNotifications() }
        awaitUntil("callbacks") { progress.isNotEmpty() && tasks.isNotEmpty() }
        assertEquals("You earned", notifications.single().body)
        assertEquals(listOf("g1"), grants.map { it.id })
        assertEquals(50L, balances.single().balance.coins)
        assertEquals("t1", tasks.single().task.task.id)
        // Progress is also kept on the singleton, not only passed to the callback.
        assertEquals("p1", Gartelor.progress!!.id)
        // Handing a grant to its callback is tracked as a delivery event.
        assertTrue("link_in_game_reward_grant_delivered" in sentEvents())
    }

    @Test
    fun pollingDeliversQueuedMessagesUntilStopped() {
        backend.link("k1", "u1")
        initSdk()
        val notifications = mutableListOf<GartelorNotification>()
        Gartelor.onNotifications = { notifications += it }
        message("""{"type":"notification","id":"n1","title":"Hi","body":"first"}""")
        // The first poll has to fetch the queued message. Stopping polling must also save
        // notificationPollingEnabled as false in the preferences store.
        runSdk { Gartelor.startNotificationPolling() }
        awaitUntil("first poll") { notifications.isNotEmpty() }
        runSdk { Gartelor.stopNotificationPolling() }
        val stored = Gartelor.sdkPreferencesStore!!
        var enabled = true
        // The flag starts true, so a read that never ran fails the check.
        runSdk { enabled = stored.read().notificationPollingEnabled }
        assertTrue(!enabled && notifications.single().id == "n1")
    }

    @Test
    fun pollingStartsOnlyWhenLinked() {
        val errors = mutableListOf<GartelorError>()
        Gartelor.onError = { errors += it }
        initSdk()
        // Without backend.link the user is only eligible, so starting polling reports InvalidState
        // instead of starting.
        runSdk { Gartelor.startNotificationPolling() }
        awaitUntil("error") { errors.isNotEmpty() }
        assertTrue(errors.single() is GartelorError.InvalidState)
    }

    @Test
    fun trackedEventsAreSentInChunksToTheBackend() {
        initSdk()
        runSdk {
            // 121 events are queued at once, far past the 30-event threshold, so automatic flushes
            // and the test's own flush overlap. The check is that exactly 120 clicks arrive, with
            // none lost or sent twice.
            repeat(120) { Gartelor.trackEvent(GartelorTrackingEventType.NotificationClick("n$it")) }
            Gartelor.trackEvent(GartelorTrackingEventType.PopupShow)
        }
        // Past 30 queued events a flush starts by itself; a flush asked for meanwhile is skipped.
        awaitUntil("all sent") {
            val names = sentEvents()
            // session_start comes from init itself, so it must be there alongside the tracked
            // events.
            names.count { it == "link_notification_click" } == 120 && "link_popup_show" in names && "session_start" in names
        }
    }

    @Test
    fun callsBeforeInitReportInvalidStateAndLoggersMapLevels() {
        val errors = mutableListOf<GartelorError>()
        Gartelor.onError = { errors += it }
        // init was never called, so showOffer reports an error through onError instead of
        // throwing.
        runSdk { Gartelor.showOffer(activity) }
        awaitUntil("error") { errors.isNotEmpty() }
        assertTrue(errors.single().message.contains("not initialized"))
        // The debug logger writes through android.util.Log, so WARNING must show up in ShadowLog
        // as Log.WARN.
        GartelorLogger.debug.log(GartelorLogLevel.WARNING, "T", "careful")
        assertEquals(android.util.Log.WARN, ShadowLog.getLogsForTag("T").single().type)
    }

    /** Play services as the device has them: the advertising id service bound by its intent. */
    private fun installAdIdService(): AdvertisingIdServiceBinder {
        // The binder is registered under the Play services advertising-id intent and package, so
        // the SDK's bind call reaches this in-process service.
        val service = AdvertisingIdServiceBinder(activity)
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        shadowOf(activity.application).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
            ComponentName("com.google.android.gms", "AdvertisingIdService"),
            service,
        )
        // This backend config turns on automatic lookup of both the advertising id and the app set
        // id.
        val lookups = """{"opportunisticIdCollection":{"autoResolveGaid":true,"autoResolveAsid":true}}"""
        backend.setConfig("k1", Json.parseToJsonElement(lookups).jsonObject)
        return service
    }

    @Test
    fun configuredLookupsResolveTheAdvertisingId() {
        val service = installAdIdService()
        // The backend is expected to register the user under the id the bound service reports,
        // even though the config also gives an adid.
        initSdk(GartelorConfig("k1", adid = "ad-1", backend = GartelorBackend.custom(backend.url)))
        assertTrue(backend.userNames().toString(), "k1/${service.id}" in backend.userNames())
    }

    @Test
    fun limitedAdTrackingSkipsTheAdvertisingIdButNotTheAppSetId() {
        // With limit-ad-tracking on, the advertising id is skipped and the user is expected under
        // the app set id.
        installAdIdService().setLimitAdTracking(true)
        initSdk(GartelorConfig("k1", adid = "ad-1", backend = GartelorBackend.custom(backend.url)))
        val appSetId = AppSet.getClient(activity).appSetIdInfo.result.id
        assertTrue(backend.userNames().toString(), "k1/$appSetId" in backend.userNames())
    }
}

/**
 * Covers linking in an in-app dialog, which the backend config selects with the webview linking
 * strategy.
 */
@RunWith(RobolectricTestRunner::class)
class GartelorWebViewLinkingTest : GartelorTestSupport() {
    /**
     * Launches startLinking without waiting for it, then waits for a showing dialog other than
     * previous, so a reopened screen isn't mistaken for the first one.
     */
    private fun showLinking(previous: InAppScreenDialog?): InAppScreenDialog {
        CoroutineScope(Dispatchers.Default).launch { Gartelor.startLinking(activity) }
        awaitUntil("linking screen") {
            (ShadowDialog.getLatestDialog() as? InAppScreenDialog)?.takeIf { it !== previous }?.isShowing == true
        }
        return ShadowDialog.getLatestDialog() as InAppScreenDialog
    }

    @Test
    fun theLinkingScreenReportsCancelAndThenCompletion() {
        // With the webview strategy, startLinking shows an InAppScreenDialog instead of starting
        // an ACTION_VIEW intent.
        backend.setConfig("k1", Json.parseToJsonElement("""{"linkingStrategy":"webview"}""").jsonObject)
        initSdk()
        val cancelled = mutableListOf<Unit>()
        val completed = mutableListOf<String>()
        Gartelor.onLinkCancelled = { cancelled += Unit }
        Gartelor.onLinkCompleted = { completed += it }
        val first = showLinking(null)
        assertEquals(GartelorScreen.LINKING, first.screen)
        // A back press closes the first screen and should fire onLinkCancelled only.
        first.onBackPressed()
        awaitUntil("cancelled") { cancelled.isNotEmpty() }
        val second = showLinking(first)
        // The page loads (linking the user on the backend) and tells the SDK it is done.
        (URL(second.url).openConnection() as HttpURLConnection).run { assertEquals(200, responseCode); disconnect() }
        // The result is completed only after the backend has linked the user, so onLinkCompleted
        // fires and the status becomes Linked.
        second.complete(GartelorInAppScreenResult.Completed)
        awaitUntil("completed") { completed.isNotEmpty() }
        assertTrue(Gartelor.status is GartelorStatus.Linked)
    }
}
