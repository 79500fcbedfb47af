package io.cloudx.sdk.internal.common.service

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Tracks whether the process is in the background, for checking that the app stayed foregrounded
 * between a mark() and a later check.
 */
object AppBackgroundLatch {

    private val logger: CloudXLogger = CXLogger.forComponent("AppBackgroundLatch")

    // Guards install() so only one call reads the initial state and registers the observer.
    // Cleared again when that attempt fails.
    private val registered = AtomicBoolean(false)

    // True once install() has read a real initial lifecycle state. False until then, in which case
    // foregroundedSince() resolves to null.
    private val known = AtomicBoolean(false)

    // Set when install() runs before the process lifecycle is attached; the first observed event
    // then marks the app as backgrounded before that event is dispatched.
    private val awaitingAttach = AtomicBoolean(false)

    // Count of ON_STOP events. Lets BackgroundMark detect a background+return even when the app is
    // foregrounded again at the check.
    private val stops = AtomicLong(0)

    /**
     * Written from lifecycle callbacks and read by mark() on any thread.
     */
    @Volatile
    private var backgrounded = false

    fun install() {
        // Failures getting the process lifecycle are logged, never thrown to the caller.
        runCatching { install(ProcessLifecycleOwner.get().lifecycle) }
            .onFailure { e -> logger.w("Could not observe the process lifecycle: ${e.message}") }
    }

    // Separated from install() so a lifecycle can be passed in directly.
    internal fun install(lifecycle: Lifecycle) {
        // Only the first install() registers anything; repeat calls neither re-read the lifecycle
        // nor re-add the observer, so install() is safe to call repeatedly.
        if (!registered.compareAndSet(false, true)) return

        runCatching {
            if (lifecycle.currentState == Lifecycle.State.INITIALIZED) {
                // No state to read yet: leave the state unknown and infer it from the first
                // lifecycle event we observe instead.
                awaitingAttach.set(true)
                logger.d("Process lifecycle is not attached yet; appForegrounded waits for it")
            } else {
                // CREATED or DESTROYED counts as backgrounded; STARTED and RESUMED count as
                // foregrounded.
                backgrounded = !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                known.set(true)
            }
            lifecycle.addObserver(LifecycleEventObserver { _, event ->
                // The first event after attaching starts from backgrounded; ON_START then clears it.
                if (awaitingAttach.compareAndSet(true, false)) {
                    backgrounded = true
                    known.set(true)
                }
                onLifecycleEvent(event)
            })
        }.onFailure { e ->
            awaitingAttach.set(false)
            // Marks taken after a failed install() report unknown, even if the state was read
            // before addObserver threw.
            known.set(false)
            // Clear the guard too, so a later install() can retry installing the observer instead of
            // no-oping.
            registered.set(false)
            logger.w("Could not observe the process lifecycle: ${e.message}")
        }
    }

    fun mark(): BackgroundMark {
        val seenStops = stops.get()
        return BackgroundMark(backgrounded = backgrounded, stops = seenStops, known = known.get())
    }

    // null until install() has learned the initial lifecycle state.
    fun foregroundedSince(mark: BackgroundMark): Boolean? {
        if (!mark.known) return null
        // True only if foregrounded at the mark and no ON_STOP since: a mark with stops=3 fails
        // once a stop and return raise the count to 4.
        return !mark.backgrounded && stops.get() == mark.stops
    }

    internal fun resetForTest(installed: Boolean = true) {
        backgrounded = false
        stops.set(0)
        // installed=false simulates a failed install(), so the "lifecycle unknown" path is reachable.
        registered.set(installed)
        known.set(installed)
        awaitingAttach.set(false)
    }

    internal fun onLifecycleEvent(event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                backgrounded = true
                stops.incrementAndGet()
            }
            // ON_START clears backgrounded but leaves stops, so earlier marks stay invalid.
            Lifecycle.Event.ON_START -> backgrounded = false
            else -> Unit
        }
    }

}
