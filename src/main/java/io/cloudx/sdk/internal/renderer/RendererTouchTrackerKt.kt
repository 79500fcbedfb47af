package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

import androidx.annotation.VisibleForTesting

/**
 * Installs an onTouchListener that records touches.
 *
 * Only move events are consumed; all other touches still propagate to the WebView/UI.
 */
@SuppressLint("ClickableViewAccessibility")
internal fun installRendererTouchTracking(
    view: View,
    tracker: RendererTouchTracker,
) {
    view.setOnTouchListener { _, event ->
        tracker.recordTouch()
        // Every action is recorded; returning true for ACTION_MOVE skips the view's own
        // onTouchEvent for moves only.
        shouldConsumeRendererTouchAction(event.action)
    }
}

@VisibleForTesting
internal fun shouldConsumeRendererTouchAction(action: Int): Boolean =
    action == MotionEvent.ACTION_MOVE
