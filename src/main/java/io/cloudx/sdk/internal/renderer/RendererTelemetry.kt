package io.cloudx.sdk.internal.renderer

import android.net.Uri
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.RendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/** The kinds of creative the SDK renders itself. */
internal enum class CreativeType { HTML, MRAID, VAST, NATIVE }

/** A renderer's events: `renderer_*`, `method_renderer_*` and `fullscreen_*`. */
internal interface RendererTelemetry {
    fun track(
        type: String,
        errorConstant: String? = null,
        errorType: String? = null,
        errorCode: Int? = null,
        durationMs: Long? = null,
        value: Long? = null,
    )
}

/** Sends each renderer event as a metric that names its creative. */
internal class MetricsRendererTelemetry(
    private val tracker: MetricsTelemetryTracker,
    private val context: RendererTelemetryContext,
) : RendererTelemetry {
    override fun track(type: String, errorConstant: String?, errorType: String?, errorCode: Int?, durationMs: Long?, value: Long?) {
        tracker.track(TelemetryMetric.Renderer(type, errorConstant, errorType, errorCode, durationMs, value, context))
    }
}

/** Which URLs a creative may open or show. */
internal object RendererClickUrlPolicy {
    private val externalSchemes = setOf("http", "https", "market", "intent")
    private val imageSchemes = setOf("http", "https")

    /** The URL to open for a click; null for a scheme a creative may not open (javascript:, file:, data: ...). */
    fun toExternalUrl(url: String): String? = url.trim().takeIf { scheme(it) in externalSchemes }

    /** The URL of an image to show; null unless it is http(s). */
    fun toImageUrl(url: String): String? = url.trim().takeIf { scheme(it) in imageSchemes }

    private fun scheme(url: String): String? = runCatching { Uri.parse(url).scheme?.lowercase() }.getOrNull()
}
