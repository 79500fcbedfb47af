package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/**
 * Delegates each metric to the tracker's `track(metric)` method.
 */
internal class TrackExpiryFunction(
    private val tracker: MetricsTelemetryTracker
) : (TelemetryMetric) -> Unit {
    /**
     * Wraps the tracker as a plain function type, so callers depend only on (TelemetryMetric) ->
     * Unit.
     */
    override fun invoke(metric: TelemetryMetric) = tracker.track(metric)
}
