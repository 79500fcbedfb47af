/*
 * Ties a coroutine Job to a Lifecycle: once registered as an observer, the job is cancelled when
 * the lifecycle is destroyed, and unregistering stops that.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

internal class LifecycleJobBinding(
    private val lifecycle: Lifecycle,
    private val job:Job
) : LifecycleObserverBase() {

    override fun registerObserver()
    {
        lifecycle.addObserver(this)
    }

    override fun unregisterObserver()
    {
        lifecycle.removeObserver(this)
    }

    override fun onDestroy(owner: LifecycleOwner)
    {
        job.cancel()
    }

}
