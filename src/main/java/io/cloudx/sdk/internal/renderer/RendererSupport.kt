package io.cloudx.sdk.internal.renderer

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError

/** Why a renderer's WebView failed, as the SDK reports it. */
internal sealed class RendererError(private val message: String, private val cause: Throwable? = null) {
    class DocumentStartScriptUnsupported(renderer: String) : RendererError("$renderer: the WebView can't inject document-start scripts")
    class LoadCallFailed(renderer: String, cause: Throwable) : RendererError("$renderer: loading the markup threw", cause)
    class UnrecoverableWebViewError(renderer: String) : RendererError("$renderer: unrecoverable WebView error")
    class MainFrameLoadFailed(rendererName: String, description: String?, failingUrl: String?, errorCode: Int?) :
        RendererError("$rendererName: main frame failed ($errorCode $description) at ${toLogUrlSummary(failingUrl)}")
    class RenderProcessGone(rendererName: String) : RendererError("$rendererName: the render process is gone")

    fun toCloudXError(): CloudXError = CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(message, cause)
}

/** A full-screen creative: loads, then shows in its own activity, and reports through [listener]. */
internal interface FullscreenAd {
    val listener: Listener

    fun load()
    fun show(activity: Activity)
    fun destroy()

    interface Listener {
        fun onLoad()
        fun onLoadError()
        fun onShow()
        fun onShowError()
        fun onImpression()
        fun onClick()
        fun onComplete()
        fun onHide()
    }
}

/** Opens a creative's click URL outside the app. */
internal fun interface ExternalLinkHandler {
    operator fun invoke(uri: String): Result<Unit>
}

internal enum class ExternalLaunchMode { IntentScheme, Activity, CustomTabs }

/**
 * A renderer's WebView. Destroying it takes it off the screen at once and frees it after
 * [omidFlushDelayMs], so that the measurement session can send its last events.
 */
@SuppressLint("ViewConstructor")
internal open class BaseWebView(context: Context) : WebView(context) {
    open val omidFlushDelayMs: Long = 1_000L

    override fun destroy() {
        (parent as? ViewGroup)?.removeView(this)
        stopLoading()
        Handler(Looper.getMainLooper()).postDelayed({ super.destroy() }, omidFlushDelayMs)
    }
}

internal const val MAX_ADM_BYTES = 8_388_608

/** True, and tracked, when the markup is empty or larger than [MAX_ADM_BYTES]. */
internal fun trackAdmSizeRejection(telemetry: RendererTelemetry, admBytes: Int): Boolean {
    val reason = when {
        admBytes == 0 -> "empty_adm"
        admBytes > MAX_ADM_BYTES -> "oversized_adm"
        else -> return false
    }
    telemetry.track("renderer_load_failed", reason, value = admBytes.toLong())
    return true
}

internal fun emitRendererFailure(telemetry: RendererTelemetry, error: CloudXError, type: String, reason: String) {
    telemetry.track(type, reason, errorType = error.code.name, errorCode = error.code.code)
}

internal fun trackWebViewClick(rendererTelemetry: RendererTelemetry, externalUrl: String, millisSinceLastTouch: Long?) {
    rendererTelemetry.track("renderer_click", Uri.parse(externalUrl).scheme, durationMs = millisSinceLastTouch)
}

/** A URL for the log: scheme, host and path, without its query. */
internal fun toLogUrlSummary(url: String?): String {
    if (url == null) return "null"
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return "unparsable"
    return if (uri.scheme == "data") "data:" else "${uri.scheme}://${uri.host.orEmpty()}${uri.path.orEmpty()}".take(120)
}

/** Markup that is not a whole HTML document is put into one. */
internal fun wrapMarkupAsHtmlDocument(markup: String): String =
    if (markup.contains("<html", ignoreCase = true)) markup
    else "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
        "</head><body style=\"margin:0;padding:0\">$markup</body></html>"

/** The SDK's virtual origin: the only origin its bridges and document-start scripts trust. */
internal const val RENDERER_BASE_URL = "https://appassets.androidplatform.net/"

internal fun loadDataWithDefaultBaseUrl(webView: WebView, html: String) {
    webView.loadDataWithBaseURL(RENDERER_BASE_URL, html, "text/html", "UTF-8", null)
}
