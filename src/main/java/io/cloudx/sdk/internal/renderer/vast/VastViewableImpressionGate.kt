package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Converts visibility + measured playback progress into a viewable impression.
 * Visibility is fed through [onVisibilityChanged] and player progress through
 * [onPlaybackProgress]; [qualified] emits exactly once when dwell accumulates while visible.
 */
class VastViewableImpressionGate(
    private val dwell: Duration = 2.seconds,
) {
    /**
     * replay = 1 lets a collector that subscribes after qualification still receive it. Only one
     * value is ever emitted, so tryEmit always finds room in the buffer.
     */
    private val _qualified = MutableSharedFlow<Unit>(replay = 1)
    val qualified: SharedFlow<Unit> = _qualified.asSharedFlow()

    private var visible = false
    private var fired = false
    private var lastPositionMs: Long? = null
    private var accumulatedMs = 0L

    fun onVisibilityChanged(visibleEnough: Boolean) {
        if (visibleEnough == visible) return
        visible = visibleEnough
        // Dwell must be continuous: any visibility flip discards the accumulated time and the
        // baseline tick.
        lastPositionMs = null
        accumulatedMs = 0L
    }

    fun onPlaybackProgress(position: Duration) {
        if (fired || !visible) {
            // Clearing the baseline makes the first tick after becoming visible again only set a
            // new starting point.
            lastPositionMs = null
            return
        }
        val nowMs = position.inWholeMilliseconds
        val prev = lastPositionMs
        lastPositionMs = nowMs
        if (prev != null) {
            // Ticks at 500 ms and 750 ms add 250 ms. A seek from 3000 to 9000 adds nothing, but
            // 9000 still becomes the new baseline.
            val delta = nowMs - prev
            // Only count normal forward motion; ignore seeks/replays/long gaps.
            if (delta in 1..MAX_PROGRESS_STEP_MS) {
                accumulatedMs += delta
                if (accumulatedMs >= dwell.inWholeMilliseconds) fire()
            }
        }
    }

    fun onCompletedWhileVisible(mediaDuration: Duration) {
        if (fired || !visible) return
        // At least one progress tick while visible is required before completion can qualify.
        val position = lastPositionMs ?: return
        // The dwell is capped at the media length, so a 1500 ms clip with a 2 s dwell qualifies at
        // 1500 ms.
        val dwellMs = dwell.inWholeMilliseconds
            .coerceAtMost(if (mediaDuration.isPositive()) mediaDuration.inWholeMilliseconds else Long.MAX_VALUE)
        // Credit the stretch between the last progress tick and the end of the media.
        val tamailMs = when {
            // The last tick at 4600 ms of a 5000 ms clip credits 400 ms. With no known duration,
            // one full step is credited.
            mediaDuration.isPositive() ->
                (mediaDuration.inWholeMilliseconds - position).takeIf { it in 1..MAX_PROGRESS_STEP_MS } ?: 0L

            else -> MAX_PROGRESS_STEP_MS
        }
        if (accumulatedMs + tamailMs >= dwellMs) fire()
    }

    private fun fire() {
        if (fired) return
        fired = true
        _qualified.tryEmit(Unit)
    }

    private companion object {
        const val MAX_PROGRESS_STEP_MS = 1_000L
    }
}
