package io.cloudx.sdk.internal.renderer

import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.internal.common.service.TimeProviderService

/**
 * Tracks the last renderer touch interaction.
 */
internal class RendererTouchTracker(
    private val timeProvider: TimeProviderService = TimeProviderService(),
) {
    private var lastTouchAtMs: Long = 0L

    private var hasTouched: Boolean = false

    fun lastTouchAtMs(): Long = lastTouchAtMs

    /**
     * Returns ms since last recorded touch, or null if no touch has been recorded.
     */
    fun millisSinceLastTouch(): Long? {
        // A touch recorded at uptime 0 also reads as none here, though wasTouched() stays true.
        if (lastTouchAtMs <= 0L) {
            return null
        }
        // Clamped at zero, so a recordTouch(nowMs) timestamp later than now yields 0.
        return (timeProvider.uptimeMillis() - lastTouchAtMs).coerceAtLeast(0L)
    }

    fun recordTouch() {
        recordTouch(nowMs = timeProvider.uptimeMillis())
    }

    /**
     * Test-only: records a touch at a specific uptime timestamp.
     */
    @VisibleForTesting
    fun recordTouch(nowMs: Long) {
        hasTouched = true
        lastTouchAtMs = nowMs
    }

    fun reset() {
        hasTouched = false
        lastTouchAtMs = 0L
    }

    fun wasTouched(): Boolean = hasTouched
}
