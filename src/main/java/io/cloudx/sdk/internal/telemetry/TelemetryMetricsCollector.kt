package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Singleton that collects metrics and forwards them to a tracker.
 * If the tracker is not yet attached, metrics are buffered and sent once the tracker is set.
 *
 * Operates via coroutines on the specified scope.
 *
 * @param scope [CoroutineScope] used to serialize operations on this collector.
 * @param maxPendingMetrics Upper bound on buffered metrics while tracker is absent.
 */
internal class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = 100
) {

    companion object {
        val instance: TelemetryMetricsCollector by lazy { TelemetryMetricsCollector() }
    }

    private var tracker: MetricsTelemetryTracker? = null
    /**
     * Read and changed only inside coroutines launched on scope; it has no lock of its own.
     */
    private val pendingMetrics = mutableListOf<TelemetryMetric>()
    private val logger: CloudXLogger = CXLogger.forComponent("TelemetryMetricsCollector")

    /**
     * Attaches the tracker and flushes all buffered metrics in order.
     *
     * @param metricsTelemetryTracker Tracker to receive metrics.
     */
    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        scope.launch {
            // Buffered metrics go to the new tracker before it is stored, so they reach it ahead
            // of any metric tracked after this runs.
            pendingMetrics.forEach { metricsTelemetryTracker.track(it) }
            pendingMetrics.clear()
            tracker = metricsTelemetryTracker
        }
    }

    /**
     * Detaches the current tracker and drops buffered metrics.
     */
    fun detachTracker() {
        scope.launch {
            tracker = null
            pendingMetrics.clear()
        }
    }

    /**
     * Forwards the metric to the tracker if present; otherwise buffers until tracker is attached.
     *
     * @param metric The metric to track.
     */
    fun track(metric: TelemetryMetric) {
        scope.launch {
            // Copying the mutable property into a local lets the compiler smart-cast it to
            // non-null, and the null check and the call see the same tracker.
            val tracker = tracker
            if (tracker != null) {
                tracker.track(metric)
            } else if (pendingMetrics.size < maxPendingMetrics) {
                pendingMetrics.add(metric)
            } else {
                logger.w("Metrics queue full, dropping metric: ${metric.name}")
            }
        }
    }
}
