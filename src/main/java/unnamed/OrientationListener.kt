/*
 * Reduces each configuration change to landscape or portrait and stores it on the shared lifecycle
 * watcher. Only when that differs from the stored value does it log and launch
 * onOrientationChanged in the watcher's scope.
 */
package unnamed

import android.content.ComponentCallbacks
import android.content.res.Configuration
import co.gartelor.sdk.api.debug
import kotlinx.coroutines.launch

@Suppress("EmptyFunctionBlock")
internal class OrientationListener(
    val lifecycle: ActivityLifecycleWatcher,
) : ComponentCallbacks {

    override fun onConfigurationChanged(configuration: Configuration) {
        // Any non-landscape value, including undefined, counts as portrait.
        val orientation = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }
        // Changes that keep the same orientation are ignored.
        if (orientation == lifecycle.orientation) {
            return
        }
        lifecycle.orientation = orientation
        debug(lifecycle.logger, "Gartelor.Lifecycle", "Orientation changed to $orientation")
        lifecycle.scope.launch { lifecycle.onOrientationChanged(orientation) }
    }

    override fun onLowMemory() {}
}
