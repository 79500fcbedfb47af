package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.time.measureTimedValue

/**
 * Background refresh loop. Unless [loadImmediately] is set, waits one refresh delay first; then loads
 * a banner, records how long the load took, and repeats every [AdViewManager.refreshDelayMillis].
 * Stops as soon as [AdViewManager.stopIfServerDisabled] reports the placement as disabled.
 */
internal suspend fun CoroutineScope.runRefreshLoop(impl: AdViewManager, loadImmediately: Boolean) {
    if (!loadImmediately) {
        // Wait one refresh interval before the first load.
        val initialDelayMs = impl.refreshDelayMillis()
        // Integer division floors to whole seconds, so 29_999 ms logs as 29s.
        impl.logger.d("Banner refresh scheduled in ${initialDelayMs / 1000L}s")
        impl.bannerRefreshTimer.awaitTimeout(initialDelayMs)
        // The placement can be disabled while the loop waits, so it is checked again before the
        // first load.
        if (impl.stopIfServerDisabled()) {
            return
        }
    }
    while (true) {
        // This cancellation checkpoint stops the loop before a new load even when the preceding
        // calls returned without suspending.
        ensureActive()

        // elapsed spans the whole loadBanner call. Its result is discarded, and only the duration
        // is tracked.
        val (_, elapsed) = measureTimedValue { impl.loadBanner() }
        impl.metricsTelemetryTracker.track(TelemetryMetric.BannerRefresh(elapsed.inWholeMilliseconds))

        if (impl.stopIfServerDisabled()) {
            return
        }

        val delayMs = impl.refreshDelayMillis()
        impl.logger.d("Banner refresh scheduled in ${delayMs / 1000L}s")
        impl.bannerRefreshTimer.awaitTimeout(delayMs)

        if (impl.stopIfServerDisabled()) {
            return
        }
    }
}
