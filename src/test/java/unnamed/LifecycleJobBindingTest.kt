/*
 * Checks that LifecycleJobBinding adds itself as an observer of the given Lifecycle, cancels its
 * Job when onDestroy is called, and removes itself on unregisterObserver. The fake Lifecycle only
 * records observers and sends no events, so onDestroy is called directly.
 */
package unnamed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LifecycleJobBindingTest {
    @Test
    fun destroyCancelsTheJob() {
        val observers = mutableListOf<LifecycleObserver>()
        val lifecycle = object : Lifecycle() {
            override val currentState = State.RESUMED
            override fun addObserver(observer: LifecycleObserver) { observers += observer }
            override fun removeObserver(observer: LifecycleObserver) { observers -= observer }
        }
        val job = Job()
        val binding = LifecycleJobBinding(lifecycle, job)
        binding.registerObserver()
        assertEquals(listOf(binding), observers)
        binding.onDestroy(object : LifecycleOwner { override val lifecycle = lifecycle })
        assertTrue(job.isCancelled)
        binding.unregisterObserver()
        assertTrue(observers.isEmpty())
    }
}
