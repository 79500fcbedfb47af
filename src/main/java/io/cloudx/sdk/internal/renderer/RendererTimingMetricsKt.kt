/*
 * Times WebView creation around a caller's block, reports the elapsed uptime as renderer telemetry
 * and returns the block's result unchanged.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.common.service.TimeProviderService

internal inline fun <T> RendererTelemetry.trackWebViewCreate(
    timeProvider: TimeProviderService = TimeProviderService(),
    block: () -> T,
): T {
    val startMs = timeProvider.uptimeMillis()
    val result = block()
    // The clamp means a reading that goes backwards reports 0 rather than a negative duration. If
    // block throws, nothing is tracked.
    val elapsedMs = (timeProvider.uptimeMillis() - startMs).coerceAtLeast(0).toLong()
    track(
        type = "renderer_webview_create_ms",
        durationMs = elapsedMs,
    )
    return result
}
