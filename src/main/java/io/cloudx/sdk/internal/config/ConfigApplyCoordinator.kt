/*
 * Runs one coroutine that collects the store's snapshots and, for each snapshot with a generation
 * above the last one handled, passes the previous and current snapshots to every rewire in list
 * order, then reports that generation back to the store. Handling starts from store.initial, so
 * only generations newer than it trigger rewires. stop cancels collection, discards pending
 * applied reports in the store and calls onStop.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Collects [ConfigStore] snapshots and, for each newer generation, runs rewires in declaration
 * order before reporting it through [ConfigStore.reportAppliedThrough].
 */
internal class ConfigApplyCoordinator(
    private val store: ConfigStore,
    private val rewires: List<ConfigRewire>,
    private val scope: CoroutineScope,
    private val onStop: () -> Unit = {},
) {
    @Volatile
    private var job: Job? = null

    private val logger: CloudXLogger = CXLogger.forComponent("ConfigApplyCoordinator")

    fun start() {
        // A second call does nothing until stop clears job.
        if (job != null) return

        val initialSnapshot = store.initial
        job = scope.launch {
            var previous = initialSnapshot
            // Older or repeated generations are skipped: with previous at 3, snapshots 2 or 3 are
            // ignored and 4 runs the rewires.
            store.snapshots.collect { current ->
                if (current.generation <= previous.generation) return@collect

                for (rewire in rewires) {
                    // Checked before each rewire so cancellation from stop ends the loop between
                    // rewires.
                    coroutineContext.ensureActive()
                    // Cancellation is rethrown so the coroutine can end; any other exception from
                    // one rewire is logged and the remaining rewires still run.
                    try {
                        rewire.onApplied(previous, current)
                    } catch (cancellation: CancellationException) {
                        throw cancellation
                    } catch (t: Exception) {
                        logger.e(
                            "Config rewire ${rewire::class.java.simpleName} failed for generation ${current.generation}",
                            t
                        )
                    }
                }

                // Advanced even if rewires failed, so the next generation's rewires get this
                // snapshot as previous.
                previous = current

                coroutineContext.ensureActive()

                // The generation is reported as applied after every rewire ran; rewire and report
                // failures are only logged.
                try {
                    store.reportAppliedThrough(current.generation)
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (t: Exception) {
                    logger.e("Config apply report failed for generation ${current.generation}", t)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        store.discardPendingApplied()
        onStop()
    }
}
