/*
 * Tracks whether the app is in the foreground by counting started activities, and turns the
 * transitions into session changes on the given scope. Registration with the application and
 * component callbacks happens at construction and is undone by cancelAll. A start after the
 * background was reported runs the foreground callbacks in order, inside one coroutine. The last
 * stop schedules a delayed background report, which any new start cancels.
 */
package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches the app move between foreground and background. Coming to the foreground reports the
 * session change, then [onReturnFromExternal], [onResume] and [onResolve]; the background is
 * reported 700 ms after the last activity stopped, unless one starts again meanwhile.
 */
/** The same watcher under the name the orientation listener uses. */
internal typealias ActivityLifecycleWatcher = LifecycleJob

internal class LifecycleJob(
    val context: Context,
    val scope: CoroutineScope,
    private val onSessionChange: suspend (String?) -> Unit,
    private val onReturnFromExternal: suspend () -> Unit,
    private val onResume: suspend () -> Boolean,
    private val onResolve: suspend () -> Unit,
    val logger: GartelorLogger,
) : Application.ActivityLifecycleCallbacks {
    /**
     * Activities started and not yet stopped.
     */
    private var started = 0
    /**
     * Seeded from ActivityManager so that a watcher made while the app is visible does not report
     * a foreground on the next start.
     */
    private var foreground = isProcessInForeground()
    private var backgroundJob: Job? = null
    /**
     * Null when the context's application is not an Application; then no activity callbacks are
     * ever registered.
     */
    private val application = context.applicationContext as? Application
    private val componentCallbacks = OrientationListener(this)

    /** The orientation last seen, landscape or portrait. */
    var orientation: String = orientationOf(context)

    init {
        application?.registerActivityLifecycleCallbacks(this)
        context.applicationContext.registerComponentCallbacks(componentCallbacks)
    }

    /** A turn of the device is a session change. */
    suspend fun onOrientationChanged(orientation: String) {
        onSessionChange("orientation")
    }

    private fun isProcessInForeground(): Boolean {
        val manager = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val process = manager?.runningAppProcesses?.firstOrNull { it.processName == context.packageName } ?: return false
        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
            process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    override fun onActivityStarted(activity: Activity) {
        started++
        backgroundJob?.cancel()
        backgroundJob = null
        if (foreground) return
        foreground = true
        debug(logger, "Gartelor.Lifecycle", "App moved to foreground")
        scope.launch {
            onSessionChange("foreground")
            onReturnFromExternal()
            onResume()
            onResolve()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped so that a stop without a counted start keeps the count at 0, such as a stop for
        // an activity started before this watcher existed.
        started = (started - 1).coerceAtLeast(0)
        // Only the stop that brings the count to 0 while in the foreground, with no report
        // pending, schedules one.
        if (started > 0 || !foreground || backgroundJob != null) return
        backgroundJob = scope.launch {
            delay(700L)
            foreground = false
            backgroundJob = null
            debug(logger, "Gartelor.Lifecycle", "App moved to background")
            onSessionChange("background")
        }
    }

    /** Stops watching; runs on the main thread. */
    fun cancelAll() {
        // Coroutines already launched for a foreground switch keep running; only the pending
        // background report is cancelled.
        application?.unregisterActivityLifecycleCallbacks(this)
        context.applicationContext.unregisterComponentCallbacks(componentCallbacks)
        backgroundJob?.cancel()
        backgroundJob = null
    }

    /**
     * Any orientation other than landscape, including undefined, reads as portrait.
     */
    private fun orientationOf(context: Context) =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
