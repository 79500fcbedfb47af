/*
 * Checks that ScopedProvider computes once and caches even null, and returns an existing
 * ScopedProvider as is. It also fails on a reentrant call that ends differently. Finally,
 * ExceptionReportingExecutor hands failures to its handler and runs tasks on its factory's
 * threads.
 */
package unnamed

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProvidersAndExecutorTest {
    @Test
    fun scopedProviderAsksItsDelegateOnce() {
        var calls = 0
        val scoped = ScopedProvider.create { calls++; null }
        assertEquals(null, scoped.get())
        assertEquals(null, scoped.get())
        assertEquals(1, calls)
        assertSame(scoped, ScopedProvider.create(scoped))
    }

    @Test
    fun scopedProviderRefusesARecursiveDifferentResult() {
        lateinit var scoped: ScopedProvider
        var depth = 0
        // The outer call asks get() again; the inner one gives "inner", the outer then gives
        // "inner!", and the mismatch throws.
        scoped = ScopedProvider.create { if (depth++ == 0) scoped.get().toString() + "!" else "inner" }
        assertThrows(IllegalStateException::class.java) { scoped.get() }
    }

    @Test
    fun executorReportsFailuresOfExecutedAndSubmittedTasks() {
        val failures = CopyOnWriteArrayList<Throwable>()
        val executor = ExceptionReportingExecutor({ failures += it }, ThreadFactoryImpl("worker"))
        val first = IllegalStateException("first")
        val second = IllegalArgumentException("second")
        val ran = CopyOnWriteArrayList<String>()
        executor.execute { throw first }
        executor.submit { throw second }
        executor.schedule({ ran += Thread.currentThread().name }, 10, TimeUnit.MILLISECONDS)
        // After close the executor is already terminated, so both failures and the scheduled run
        // are recorded before the asserts.
        executor.close()
        assertTrue(executor.isTerminated)
        assertEquals(listOf(first, second), failures)
        assertTrue(ran.single().startsWith("worker-"))
    }
}
