/*
 * JavaScript calls arrive on a WebView thread, so the count is atomic and the telemetry reference
 * is volatile. Each accepted call posts its tracking to the main handler. detach nulls the
 * reference, so later calls report nothing.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry

import java.util.concurrent.atomic.AtomicInteger

/**
 * JavaScript bridge called by the renderer script when the browser denies unmuting inline video.
 *
 * Reports `method_renderer_inline_video_unmute_denied` telemetry, at most
 * [MAX_UNMUTE_DENIED_PER_INSTANCE] times per instance.
 */
internal class InlineVideoMuteBridge(
    rendererTelemetry: RendererTelemetry,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {
    private val logger = CXLogger.forComponent(TAG)

    @Volatile
    private var telemetry: RendererTelemetry? = rendererTelemetry

    private val unmuteDeniedCount = AtomicInteger(0)

    fun detach() {
        telemetry = null
    }

    @JavascriptInterface
    fun onUnmuteDenied() {
        // Counted before the detach check, so calls after detach still use up the cap. The ninth
        // and later calls return early.
        val count = unmuteDeniedCount.incrementAndGet()
        if (count > MAX_UNMUTE_DENIED_PER_INSTANCE) {
            return
        }

        // Taken once so a concurrent detach can't null the reference between the check and the
        // posted track.
        val telemetrySnapshot = telemetry ?: return

        mainHandler.post {
            telemetrySnapshot.track(
                type = "method_renderer_inline_video_unmute_denied",
                errorConstant = "inline_video_unmute_unauthorized",
            )
        }
    }

    companion object {
        const val TAG = "InlineVideoMuteBridge"
        const val MAX_UNMUTE_DENIED_PER_INSTANCE = 8

        const val NAME = "clxInlineVideoMute"
    }
}
