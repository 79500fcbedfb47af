package unnamed

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.WindowInsetsController
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.error
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Follows the app's activities, so a screen can open over the resumed one. */
internal class ActivityTracker(val logger: GartelorLogger) : Application.ActivityLifecycleCallbacks {
    var application: Application? = null
    var current: WeakReference<Activity>? = null
    var resumed = false
    val callbacks: MutableList<(Activity) -> Unit> = mutableListOf()

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
        resumed = true
        callbacks.toList().forEach { it(activity) }
    }

    override fun onActivityPaused(activity: Activity) {
        if (current?.get() === activity) resumed = false
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

/** An activity a screen can still be shown over. */
fun Activity.isUsableForOverlay(): Boolean = !isFinishing && !isDestroyed

/** What the in-app screen dialog reports when it closes. */
internal interface InAppScreenEvent

/** Shows one in-app screen at a time and waits for it to close. */
internal class InAppScreenPresenter(
    private val logger: GartelorLogger,
    private val tracker: ActivityTracker,
    private val config: DisplayConfig,
) {
    @Volatile
    var currentScreen: GartelorScreen? = null

    /** The result a dismissal from outside (shutdown) reports. */
    @Volatile
    var pendingResult: GartelorInAppScreenResult? = null

    @Volatile
    var activeView: InAppScreenDialog? = null

    @Volatile
    var dismissAction: (() -> Unit)? = null

    /**
     * Shows [screen] with [url] over [activity] and returns once it is closed: [onShown] after it
     * shows, then [onResult] with how it ended and [onClosed]. The page may ask for a status sync
     * ([onSyncRequest]) or hand linking to another app ([onExternalHandoff]).
     */
    suspend fun present(
        activity: Activity,
        screen: GartelorScreen,
        url: String,
        headers: Map<String, String>,
        onShown: suspend () -> Unit,
        onResult: suspend (GartelorInAppScreenResult?) -> Unit,
        onClosed: suspend () -> Unit,
        onSyncRequest: () -> Unit,
        onExternalHandoff: () -> Unit,
    ) {
        currentScreen = screen
        pendingResult = null
        val closed = CompletableDeferred<GartelorInAppScreenResult?>()
        val dialog = try {
            withContext(Dispatchers.Main) {
                lateinit var dialog: InAppScreenDialog
                val deliver: (InAppScreenEvent) -> Unit = { closed.complete((it as ClosedInAppResult).result) }
                dialog = InAppScreenDialog(
                    config, logger, activity, screen, url, headers,
                    onDismissCallback = {
                        // A dismissal delivers the result that complete() recorded, or the one
                        // set from outside, once.
                        if (!dialog.resultDelivered) {
                            dialog.resultDelivered = true
                            dialog.unregisterLifecycleCallbacks()
                            dialog.releaseWebView()
                            deliver(ClosedInAppResult(dialog.result ?: pendingResult ?: GartelorInAppScreenResult.Cancelled))
                        }
                    },
                    onCloseCallback = {},
                    resultCallback = deliver,
                )
                dialog.onSyncRequest = onSyncRequest
                dialog.onExternalHandoff = onExternalHandoff
                activity.application?.let {
                    it.registerActivityLifecycleCallbacks(dialog.lifecycleCallbacks)
                    dialog.lifecycleRegistered = true
                }
                activeView = dialog
                dismissAction = { dialog.complete(pendingResult ?: GartelorInAppScreenResult.Cancelled) }
                try {
                    dialog.show()
                } catch (e: RuntimeException) {
                    dialog.resultDelivered = true
                    dialog.unregisterLifecycleCallbacks()
                    dialog.releaseWebView()
                    activeView = null
                    dismissAction = null
                    throw e
                }
                dialog
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: RuntimeException) {
            error(logger, "Gartelor.WebView", "$screen could not be shown: $e")
            currentScreen = null
            onResult(GartelorInAppScreenResult.Failed("Could not show the screen: ${e.message}"))
            return
        }
        onShown()
        val result = try {
            closed.await()
        } finally {
            if (!closed.isCompleted) {
                withContext(NonCancellable + Dispatchers.Main) { dialog.complete(GartelorInAppScreenResult.Cancelled) }
            }
            activeView = null
            dismissAction = null
            currentScreen = null
        }
        onResult(result)
        onClosed()
    }
}

/** Closes the screen when its activity goes away. */
internal class ScreenLifecycleCallbacks(private val dialog: InAppScreenDialog) : Application.ActivityLifecycleCallbacks {
    override fun onActivityDestroyed(activity: Activity) {
        if (activity === dialog.activity) dialog.complete(GartelorInAppScreenResult.Cancelled)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}

/** The page's object `GartelorLink`: how the web page talks to the SDK. */
internal class JavaScriptLinkEventObserver(private val dialog: InAppScreenDialog) {
    /** The page finished its flow. */
    @JavascriptInterface
    fun complete() = dialog.runOnMainThread { dialog.complete(GartelorInAppScreenResult.Completed) }

    /** The user closed the page. */
    @JavascriptInterface
    fun close() = dialog.runOnMainThread { dialog.complete(GartelorInAppScreenResult.Cancelled) }

    /** The page failed. */
    @JavascriptInterface
    fun fail(reason: String) = dialog.runOnMainThread { dialog.complete(GartelorInAppScreenResult.Failed(reason)) }

    /** The page changed the user's status; the SDK re-reads it. */
    @JavascriptInterface
    fun syncStatus() = dialog.onSyncRequest()

    /** The page hands the flow to another app. */
    @JavascriptInterface
    fun openExternal(url: String) = dialog.runOnMainThread {
        dialog.onExternalHandoff()
        dialog.openExternalUrl(url)
    }
}

/** A main-frame load error: the screen fails. */
internal class LoadErrorAction(private val host: InAppScreenDialog, private val description: String?) : () -> Unit {
    override fun invoke() {
        host.complete(GartelorInAppScreenResult.Failed("Page failed to load: ${description ?: "unknown error"}"))
    }
}

/** Kind 1: drops a popup window that is still open after its timeout. */
internal class DialogTask(private val kind: Int, private val host: InAppScreenDialog, private val popup: WebView) : Runnable {
    override fun run() {
        if (host.webViews.remove(popup)) {
            popup.stopLoading()
            popup.destroy()
        }
    }
}

internal object ErrorMessages {
    fun report(prefix: String, screen: GartelorScreen, suffix: String) {
        error(Gartelor.logger, "Gartelor.WebView", "$prefix$screen$suffix")
    }
}

internal object WebSettingsApi {
    /** No safe-browsing round trips for the SDK's own pages. */
    fun configure(settings: WebSettings) {
        settings.safeBrowsingEnabled = false
    }
}

internal object WindowInsetsApi {
    fun configureController(controller: WindowInsetsController) {
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    fun configureWindow(window: Window) {
        window.setDecorFitsSystemWindows(true)
    }
}

internal object DisplayCutoutApi {
    fun setCutoutMode(params: WindowManager.LayoutParams, mode: Int) {
        params.layoutInDisplayCutoutMode = mode
    }
}

/** Domains whose cookies a screen clears before it loads; this build names none. */
internal object KnownDomains {
    val domains: List<String> = emptyList()
}
