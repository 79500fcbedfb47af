/*
 * Polls a view every 200 ms on the caller's scope and publishes three things: how much of the view
 * is on screen, whether it counts as viewable, and a single qualified-impression event. All three
 * flows are fed by the one launched loop, and destroy cancels that loop. Nothing stops the loop
 * unless destroy is called or the scope is cancelled.
 */
package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The part of a view on screen: its share in percent and the visible rectangle in px. */
internal data class ViewExposure(val exposedPercentage: Float, val visibleRectangle: VisibleRectangle) {
    data class VisibleRectangle(val x: Int, val y: Int, val width: Int, val height: Int)
}

/** Watches how much of a view is on screen; a qualified impression is one full second at half or more. */
internal interface ViewabilityTracker {
    val qualifiedImpression: Flow<Unit>
    val isViewable: Flow<Boolean>
    val exposure: Flow<ViewExposure>

    suspend fun destroy()
}

internal fun View.createViewabilityTracker(scope: CoroutineScope): ViewabilityTracker = object : ViewabilityTracker {
    private val view = this@createViewabilityTracker
    private val viewable = MutableStateFlow(false)
    private val exposed = MutableStateFlow<ViewExposure?>(null)
    // With replay 1, a collector that subscribes after the impression fired still receives it.
    private val impression = MutableSharedFlow<Unit>(replay = 1)
    private val job: Job = scope.launch {
        var viewableSinceMs = -1L
        var impressed = false
        while (isActive) {
            val rect = Rect()
            // The area is computed as a Long so that a very large view's width times height cannot
            // overflow an Int.
            val area = view.width.toLong() * view.height
            val visible = view.isShown && view.isAttachedToWindow && area > 0 && view.getGlobalVisibleRect(rect)
            // For example, a 1000×500 view with a 1000×300 visible rectangle is 60% exposed, which
            // counts as viewable.
            val percent = if (visible) 100f * rect.width() * rect.height() / area else 0f
            exposed.value = ViewExposure(percent, ViewExposure.VisibleRectangle(rect.left, rect.top, rect.width(), rect.height()))
            viewable.value = percent >= VIEWABLE_PERCENT
            if (viewable.value) {
                if (viewableSinceMs < 0) viewableSinceMs = android.os.SystemClock.uptimeMillis()
                // The dwell is timed from the first viewable poll. With polls every 200 ms, the
                // earliest impression comes on the sixth viewable poll in a row: polls at 0, 200,
                // 400, 600, 800 and 1000 ms.
                if (!impressed && android.os.SystemClock.uptimeMillis() - viewableSinceMs >= DWELL_MS) {
                    impressed = true
                    // The impressed flag means each tracker emits at most one impression.
                    impression.emit(Unit)
                }
            } else {
                // Any poll below 50% restarts the dwell, so the full second has to be unbroken.
                viewableSinceMs = -1L
            }
            delay(POLL_MS)
        }
    }

    override val qualifiedImpression: Flow<Unit> = impression
    override val isViewable: Flow<Boolean> = viewable
    // Drops the null seed, so collectors only ever see measured exposures.
    override val exposure: Flow<ViewExposure> = exposed.filterNotNull()

    override suspend fun destroy() {
        job.cancel()
    }
}

private const val VIEWABLE_PERCENT = 50f
private const val DWELL_MS = 1_000L
private const val POLL_MS = 200L
