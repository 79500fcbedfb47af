/*
 * Maps a position name from outside Kotlin to one of nine anchor positions for an ad view,
 * matching names without regard to case.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

internal enum class AdViewPosition {
    TopLeft,
    TopCenter,
    TopRight,
    CenterLeft,
    Centered,
    CenterRight,
    BottomLeft,
    BottomCenter,
    BottomRight;

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("AdViewPosition")
        fun fromString(value: String): AdViewPosition {
            // Unknown, empty or misspelled names log a warning and yield BottomCenter, while
            // "topleft" matches TopLeft.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: run {
                logger.w("Invalid AdViewPosition: $value. Falling back to BottomCenter. Valid values: ${entries.joinToString { it.name }}")
                BottomCenter
            }
        }
    }
}
