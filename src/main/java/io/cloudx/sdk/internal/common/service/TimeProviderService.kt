package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

/** The clocks the SDK reads; open so a test can stand in its own. */
internal open class TimeProviderService {
    /** Wall-clock time, epoch milliseconds. */
    open fun currentTime(): Long = System.currentTimeMillis()

    open fun elapsedRealtime(): Long = SystemClock.elapsedRealtime()

    open fun uptimeMillis(): Long = SystemClock.uptimeMillis()
}
