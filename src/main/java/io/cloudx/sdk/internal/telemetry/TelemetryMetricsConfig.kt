package io.cloudx.sdk.internal.telemetry

/**
 * Configuration for telemetry metrics behavior.
 *
 * @property sendIntervalSeconds How often to send metrics (in seconds). Default is 60 seconds.
 * @property maxQueueSize Maximum number of metrics to queue. Default is 300.
 * @property sampleRate Sampling rate for metrics (0.0-1.0). Default is 1.0 (100% sampling).
 * @property metrics Map of individual metric configurations.
 */
internal data class TelemetryMetricsConfig(
    val sendIntervalSeconds: Long = 60L,
    val maxQueueSize: Int = 300,
    val sampleRate: Double = 1.0,
    val metrics: Map<String, TelemetryMetricConfig> = emptyMap()
)
