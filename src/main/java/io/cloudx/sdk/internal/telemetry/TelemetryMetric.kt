package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import org.json.JSONObject

/** A metric the SDK measures; [name] is its key in the metrics config and in the posted body. */
internal sealed class TelemetryMetric(val name: String) {
    val timestamp: Long = System.currentTimeMillis()

    /** The config payload that was current where the metric arose, when it differs from the present one. */
    open val configPayload: String? get() = null

    protected abstract fun fields(): Map<String, Any?>

    /** The metric's fields; null ones are left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("timestamp", timestamp)
        fields().forEach { (key, value) -> put(key, (value as? TelemetryError)?.toJson() ?: value) }
    }

    data class AdapterInit(
        val network: String,
        val duration: Long,
        val error: TelemetryError?,
        val adapterVersion: String?,
        val networkSdkVersion: String?,
        val minimumSdkVersion: String?,
        val adapterApiVersion: Int?,
    ) : TelemetryMetric("adapterInit") {
        override fun fields() = mapOf(
            "network" to network, "durationMs" to duration, "error" to error, "adapterVersion" to adapterVersion,
            "networkSdkVersion" to networkSdkVersion, "minimumSdkVersion" to minimumSdkVersion,
            "adapterApiVersion" to adapterApiVersion,
        )
    }

    data class AdapterInitAll(val durationMs: Long, val adapterCount: Int) : TelemetryMetric("adapterInitAll") {
        override fun fields() = mapOf("durationMs" to durationMs, "adapterCount" to adapterCount)
    }

    data class AdapterInitSoftTimeout(
        val network: String,
        val softTimeoutMs: Long,
        val adapterVersion: String?,
        val networkSdkVersion: String?,
        val minimumSdkVersion: String?,
        val adapterApiVersion: Int?,
    ) : TelemetryMetric("adapterInitSoftTimeout") {
        override fun fields() = mapOf(
            "network" to network, "softTimeoutMs" to softTimeoutMs, "adapterVersion" to adapterVersion,
            "networkSdkVersion" to networkSdkVersion, "minimumSdkVersion" to minimumSdkVersion,
            "adapterApiVersion" to adapterApiVersion,
        )
    }

    data class MediatorInit(
        val mediatorName: String,
        val initTimeMs: Long,
        val error: TelemetryError?,
        val mediatorVersion: String?,
        val mediatorSdkVersion: String?,
        val minimumSdkVersion: String?,
        val mediatorApiVersion: Int?,
    ) : TelemetryMetric("mediatorInit") {
        override fun fields() = mapOf(
            "mediatorName" to mediatorName, "initTimeMs" to initTimeMs, "error" to error,
            "mediatorVersion" to mediatorVersion, "mediatorSdkVersion" to mediatorSdkVersion,
            "minimumSdkVersion" to minimumSdkVersion, "mediatorApiVersion" to mediatorApiVersion,
        )
    }

    data class MediatorInitAll(val initTimeMs: Long, val mediatorsCount: Int) : TelemetryMetric("mediatorInitAll") {
        override fun fields() = mapOf("initTimeMs" to initTimeMs, "mediatorsCount" to mediatorsCount)
    }

    data class MediatorDiscoveryFailure(val className: String, val error: TelemetryError) :
        TelemetryMetric("mediatorDiscoveryFailure") {
        override fun fields() = mapOf("className" to className, "error" to error)
    }

    /** An ad that outlived its bid; each one is flushed at once. */
    data class AdExpired(val source: Source) : TelemetryMetric("adExpired") {
        enum class Source { LoadPastDeadline, ShowPastDeadline, TimerElapsed }

        override fun fields() = mapOf("source" to source.name)
    }
}

internal data class TelemetryError(val code: Int, val message: String?, val cause: String?) {
    fun toJson(): JSONObject = JSONObject().put("code", code).put("message", message).put("cause", cause)
}

internal fun CloudXError.toTelemetryError(): TelemetryError = TelemetryError(code.code, message, cause?.toString())

internal data class TelemetryMetricConfig(val sampleRate: Double = 1.0)

/** The header of each posted metric: its id, when it arose, and the server-anchored time of queuing. */
internal fun newTelemetryHeader(id: String, timestamp: Long, trustedNow: Long): JSONObject =
    JSONObject().put("id", id).put("timestamp", timestamp).put("trustedTimestamp", trustedNow)

internal fun originConfigPayload(metric: TelemetryMetric): String? = metric.configPayload
