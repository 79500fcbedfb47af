package io.cloudx.sdk.internal.tracker

import java.util.concurrent.atomic.AtomicInteger

/** Counts the session's impressions and clicks; the revenue events report the session depth. */
internal class SessionMetricsTracker {
    private val impressions = AtomicInteger()
    private val clicks = AtomicInteger()

    /** Counts an impression; the session's depth after it. */
    fun recordImpression(): Int = impressions.incrementAndGet()

    fun recordClick(): Int = clicks.incrementAndGet()
}
