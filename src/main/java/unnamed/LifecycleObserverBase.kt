package unnamed

import androidx.lifecycle.DefaultLifecycleObserver

/**
 * A lifecycle observer that adds itself to and removes itself from what it observes.
 */
internal abstract class LifecycleObserverBase : DefaultLifecycleObserver {
    abstract fun registerObserver()

    abstract fun unregisterObserver()
}
