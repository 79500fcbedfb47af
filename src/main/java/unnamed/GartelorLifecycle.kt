package unnamed

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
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
internal class LifecycleJob(
    val context: Context,
    private val scope: CoroutineScope,
    private val onSessionChange: suspend (String?) -> Unit,
    private val onReturnFromExternal: suspend () -> Unit,
    private val onResume: suspend () -> Boolean,
    private val onResolve: suspend () -> Unit,
    val logger: GartelorLogger,
) : Application.ActivityLifecycleCallbacks {
    private var started = 0
    private var foreground = isProcessInForeground()
    private var backgroundJob: Job? = null
    private val application = context.applicationContext as? Application

    init {
        application?.registerActivityLifecycleCallbacks(this)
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
        started = (started - 1).coerceAtLeast(0)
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
        application?.unregisterActivityLifecycleCallbacks(this)
        backgroundJob?.cancel()
        backgroundJob = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
