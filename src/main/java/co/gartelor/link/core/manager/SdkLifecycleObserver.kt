/*
 * Turns lifecycle events into SDK work. Foreground, background, destroy and orientation-change
 * handling each launch a coroutine on the given scope, which calls foregroundWork, backgroundWork,
 * destroyWork or orientationWork with this observer. The job field holds the foreground coroutine
 * between start and stop. Going to the background cancels that coroutine before background work
 * launches. Orientation is tracked through component callbacks, which are unregistered on destroy.
 */
package co.gartelor.link.core.manager

import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import co.gartelor.link.api.GartelorLogger
import co.gartelor.sdk.api.debug
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SdkLifecycleObserver internal constructor(
    private val context: Context,
    private val scope: CoroutineScope,
    internal val sessionTracker: SessionTracker?,
    internal val notificationPoller: NotificationPoller?,
    internal val eventReporter: EventReporter?,
    internal val stateStore: StateStore?,
    private val logger: GartelorLogger?,
) : LifecycleEventObserver {
    /**
     * Volatile because the configuration callback reads this, while lifecycle events write it.
     */
    @Volatile
    private var job: Job? = null

    @Volatile
    private var callbacksRegistered = false

    /**
     * Initialised from the current configuration; any value other than landscape, including
     * undefined, counts as "portrait".
     */
    @Volatile
    private var orientation: String =
        if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"

    // Reacts to orientation changes reported by the application context.
    private val componentCallbacks =
        object : ComponentCallbacks {
            override fun onConfigurationChanged(newConfig: Configuration) {
                val previous = orientation
                orientation = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
                // Work is launched only on an actual change, so configuration changes that keep
                // the orientation do nothing.
                if (previous != orientation) {
                    // The log appears only while a foreground job exists, but orientationWork is
                    // launched either way.
                    if (job != null) {
                        debug(logger, "GartelorLink.Lifecycle", "Orientation changed: $orientation")
                    }
                    scope.launch { orientationWork(this@SdkLifecycleObserver, orientation) }
                }
            }

            override fun onLowMemory() {}
        }

    override fun onStateChanged(
        owner: LifecycleOwner,
        event: Lifecycle.Event,
    ) {
        when (event) {
            Lifecycle.Event.ON_START -> onMovedToForeground()
            Lifecycle.Event.ON_STOP -> onMovedToBackground()
            Lifecycle.Event.ON_DESTROY -> {
                debug(logger, "GartelorLink.Lifecycle", "App destroyed")
                scope.launch { destroyWork(this@SdkLifecycleObserver) }
                // The flag check and reset make a repeated destroy skip a second unregister.
                if (callbacksRegistered) {
                    context.applicationContext.unregisterComponentCallbacks(componentCallbacks)
                    callbacksRegistered = false
                }
            }

            else -> {}
        }
    }

    /**
     * Orientation is read fresh from the configuration here, not from the tracked field.
     */
    fun onMovedToForeground() {
        val currentOrientation =
            if (context.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
            ) {
                "landscape"
            } else {
                "portrait"
            }
        debug(logger, "GartelorLink.Lifecycle", "App moved to foreground (orientation=$currentOrientation)")
        job =
            scope.launch {
                foregroundWork(this@SdkLifecycleObserver, currentOrientation)
            }
    }

    fun onMovedToBackground() {
        val currentOrientation =
            if (context.resources.configuration.orientation ==
                Configuration.ORIENTATION_LANDSCAPE
            ) {
                "landscape"
            } else {
                "portrait"
            }
        debug(logger, "GartelorLink.Lifecycle", "App moved to background (orientation=$currentOrientation)")
        // Cancelling first stops foreground work before background work starts; clearing job also
        // silences orientation logs until the next start.
        job?.cancel()
        job = null
        scope.launch {
            backgroundWork(this@SdkLifecycleObserver, currentOrientation)
        }
    }
}
