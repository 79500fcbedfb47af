/*
 * Maps a side name to Left or Right for a vertical ad view, without regard to case.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger

internal enum class AdViewVerticalPosition {
    Left,
    Right;

    companion object {
        private val logger: CloudXLogger = CXLogger.forComponent("AdViewVerticalPosition")
        fun fromString(value: String): AdViewVerticalPosition {
            // Any other string, including an empty one, logs a warning listing the valid names and
            // yields Left.
            return entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: run {
                logger.w("Invalid AdViewVerticalPosition: $value. Falling back to Left. Valid values: ${entries.joinToString { it.name }}")
                Left
            }
        }
    }
}
