package co.gartelor.sdk

import android.app.Activity
import android.os.Looper
import java.time.Duration
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorConfig
import com.unity3d.player.UnityPlayer
import gartelor.backend.RewardsBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A local backend, a resumed activity and a clean SDK for each test. */
abstract class GartelorTestSupport {
    lateinit var backend: RewardsBackend
    lateinit var activityController: ActivityController<Activity>
    val activity: Activity get() = activityController.get()

    @Before
    fun startBackend() {
        backend = RewardsBackend()
        activityController = Robolectric.buildActivity(Activity::class.java).setup()
    }

    /** Messages to the engine, as (method, message), for the game object [unityTarget]. */
    val messages = mutableListOf<Pair<String, String>>()
    open val unityTarget: String? = null

    @Before
    fun collectUnityMessages() {
        UnityPlayer.receiver = UnityPlayer.MessageReceiver { target, method, message ->
            if (target == unityTarget) synchronized(messages) { messages += method to message }
        }
    }

    /** The last message of [method] to the engine, once one came. */
    fun await(method: String): String {
        awaitUntil(method) { synchronized(messages) { messages.any { it.first == method } } }
        return synchronized(messages) { messages.last { it.first == method }.second }
    }

    @After
    fun stopSdk() {
        UnityPlayer.receiver = null
        Gartelor.controller?.let { controller -> runSdk { controller.shutDown() } }
        Gartelor.controller = null
        Gartelor.config = null
        Gartelor.sdkPreferencesStore = null
        Gartelor.trackingEventsStore = null
        backend.close()
    }

    fun config(gaid: String = "u1", key: String = "k1") =
        GartelorConfig(key, gaid = gaid, backend = GartelorBackend.custom(backend.url))

    /** Runs the main looper until [condition] holds, failing after [timeoutMs]. */
    fun awaitUntil(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Runs an SDK call off the main thread while the main looper runs, since the SDK delivers
     * its callbacks on the main thread.
     */
    fun runSdk(block: suspend () -> Unit) {
        var failure: Throwable? = null
        val job = CoroutineScope(Dispatchers.Default).launch { runCatching { block() }.onFailure { failure = it } }
        awaitUntil("SDK call") { job.isCompleted }
        failure?.let { throw it }
    }

    /** Lets the main looper run for [ms] milliseconds. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        awaitUntil("settle") { System.currentTimeMillis() > end }
    }

    /** The player leaves the app and comes back: a background, then a foreground. */
    fun leaveAndReturn() {
        activityController.pause().stop()
        settle(900)
        activityController.start().resume()
    }

    /** Initializes the SDK and waits for its first status. */
    fun initSdk(config: GartelorConfig = config()) {
        Gartelor.init(activity, config)
        awaitUntil("first status") { Gartelor.controller?.status?.status?.let { it !is co.gartelor.sdk.api.GartelorStatus.NotInitialized } == true }
    }
}
