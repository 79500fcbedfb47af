package io.cloudx.sdk.internal.common.service

import android.os.Process
import android.os.SystemClock

internal object AppUptime {

    /**
     * Read once per process.
     */
    private val baselineUptimeMs by lazy {
        runCatching {
            // Process start, on the SystemClock.uptimeMillis() clock.
            Process.getStartUptimeMillis()
        }
            .getOrDefault(0L)
    }
    private val baselineElapsedMs by lazy {
        runCatching {
            // Process start, on the SystemClock.elapsedRealtime() clock.
            Process.getStartElapsedRealtime()
        }
            .getOrDefault(0L)
    }

    fun millis(): Long = runCatching {
        // Time since process start on the uptimeMillis clock (excludes sleep), never negative.
        (SystemClock.uptimeMillis() - baselineUptimeMs)
            .takeIf { it >= 0L }
            ?: 0L
    }
        .getOrDefault(0L)

    fun wallMillis(): Long = runCatching {
        // Same as millis(), on the elapsedRealtime clock (includes sleep).
        (SystemClock.elapsedRealtime() - baselineElapsedMs)
            .takeIf { it >= 0L }
            ?: 0L
    }
        .getOrDefault(0L)
}
