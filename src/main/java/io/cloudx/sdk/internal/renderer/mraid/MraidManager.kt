/*
 * Speaks MRAID through a WebView: helper extensions turn exposure data and strings into JavaScript
 * literals, which MraidManager passes to mraid._set* calls. Construction registers the message
 * bridge and waits for the page to load. onPageLoaded then sends the size, state and ready, and
 * starts volume tracking. Creative messages go through onMessage to the listener or to open.
 * cleanup hides the creative, resets the ready gate and cancels the scope.
 */
package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Converts pixels to dp by dividing by the density and truncating toward zero; 300 px at density
 * 2.0 gives 150.
 */
private fun Int.toDensityIndependentPixels(density: Float): Int = (this / density).toInt()

/**
 * Builds an object literal by string concatenation, not with a JSON library. The percentage is
 * written as is, the rectangle in dp, and occlusionRectangles is always null.
 */
internal fun ViewExposure.toJavaScriptArgument(density: Float): String =
    "{" + "\"exposedPercentage\":" + this.exposedPercentage + "," +
            "\"visibleRectangle\":{" +
            "\"x\":" + visibleRectangle.x.toDensityIndependentPixels(density) + "," +
            "\"y\":" + visibleRectangle.y.toDensityIndependentPixels(density) + "," +
            "\"width\":" + visibleRectangle.width.toDensityIndependentPixels(density) + "," +
            "\"height\":" + visibleRectangle.height.toDensityIndependentPixels(density) +
            "},\"occlusionRectangles\":null" + "}"

/**
 * Wraps the string in single quotes for use inside a JavaScript call. Backslashes are escaped
 * first so that the backslashes added for quotes and line breaks aren't doubled; for example, it's
 * becomes 'it\'s'.
 */
internal fun String.toJavaScriptArgument(): String =
    "'" + replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r") + "'"

/** What an MRAID creative asks of the SDK. */
internal interface MraidManagerListener {
    fun onMraidOpenUrl(url: String)
    fun onMraidClose()
    fun onMraidReady()
    fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String)
    fun onMraidContentError(mediaType: String, src: String, error: String)
}

/** Receives the creative's messages from the page. */
internal fun interface MraidBridge {
    fun postMessage(message: String)
}

/**
 * Speaks MRAID with one creative: once its page has loaded, tells it its placement, size and state
 * and fires `ready` (once per load, [CreativeReadyGate]); then passes on viewability, exposure and
 * volume, and carries out the creative's requests. A click opens only after a user touch.
 */
internal class MraidManager(
    context: android.content.Context,
    private val webView: MraidWebView,
    private val externalLinkHandler: io.cloudx.sdk.internal.renderer.ExternalLinkHandler,
    private val listener: MraidManagerListener,
    private val placementType: MraidPlacementType,
    private val rendererTelemetry: io.cloudx.sdk.internal.renderer.RendererTelemetry,
) {
    private val scope = io.cloudx.sdk.internal.util.ThreadUtils.createMainImmediateScope("MraidManager")
    private val logger = io.cloudx.sdk.internal.CXLogger.forComponent("MraidManager")
    private val density = context.resources.displayMetrics.density
    private val readyGate = CreativeReadyGate()
    private var state = MraidState.LOADING
    private val audioVolumeTracker = AudioVolumeTracker(context, android.os.Handler(android.os.Looper.getMainLooper())) {
        webView.runJavaScript("mraid._setVolume($it)")
    }

    init {
        webView.registerBridge(MraidBridge(::onMessage))
        scope.launch {
            // Suspends until isPageLoaded first yields true; if cleanup cancels the scope before
            // then, onPageLoaded never runs.
            webView.isPageLoaded.first { it }
            onPageLoaded()
        }
    }

    private fun onPageLoaded() {
        // The size goes to the creative in dp, truncated: a view 1080 px wide at density 2.75
        // reports 392.
        val width = (webView.width / density).toInt()
        val height = (webView.height / density).toInt()
        webView.runJavaScript("mraid._setPosition(0,0,$width,$height)")
        readyGate.markRendererPrepared()
        // If the gate refuses, the position has still been sent and the renderer marked prepared,
        // but the state stays loading and no ready is fired.
        if (!readyGate.canFire(hasSentInitialPosition = true)) return
        state = MraidState.DEFAULT
        webView.runJavaScript("mraid._setState(${state.value.toJavaScriptArgument()});mraid._fireReady()")
        readyGate.markCreativeReadySent()
        audioVolumeTracker.start()
        listener.onMraidReady()
    }

    fun isCreativeReady(): kotlinx.coroutines.flow.Flow<Boolean> = readyGate.creativeReadySent

    fun updateViewability(viewable: Boolean) {
        webView.runJavaScript("mraid._setViewable($viewable)")
    }

    fun updateExposure(exposure: ViewExposure) {
        webView.runJavaScript("mraid._setExposure(${exposure.toJavaScriptArgument(density)})")
    }

    private fun onMessage(message: String) {
        // Messages that aren't JSON objects are dropped with a warning; a missing cmd reads as an
        // empty string and lands in the else branch.
        val json = runCatching { org.json.JSONObject(message) }.getOrNull() ?: return logger.w("Unreadable MRAID message")
        // Missing fields fall back to optString's empty string, except allowOrientationChange,
        // which defaults to true, and forceOrientation, which defaults to none.
        when (json.optString("cmd")) {
            "open" -> open(json.optString("url"))
            "close" -> listener.onMraidClose()
            "setOrientationProperties" -> listener.onMraidOrientationProperties(
                json.optBoolean("allowOrientationChange", true), json.optString("forceOrientation", "none"),
            )
            "contentError" -> listener.onMraidContentError(json.optString("mediaType"), json.optString("src"), json.optString("error"))
            else -> logger.w("Unknown MRAID command ${json.optString("cmd")}")
        }
    }

    private fun open(url: String) {
        val externalUrl = io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy.toExternalUrl(url)
        // The scheme check comes first, so a disallowed URL is reported as such even after a
        // touch; only an allowed URL is then held to the touch check.
        val reason = when {
            externalUrl == null -> "disallowed_scheme"
            !webView.wasTouched() -> "user_activation_required"
            else -> null
        }
        if (reason != null) {
            rendererTelemetry.track("renderer_click_blocked", reason)
            return
        }
        // externalUrl is non-null here because a null value always yields a reason above. Click
        // telemetry and the listener run only when the handler succeeds; a failure is only logged.
        externalLinkHandler(externalUrl!!).onSuccess {
            io.cloudx.sdk.internal.renderer.trackWebViewClick(rendererTelemetry, externalUrl, webView.millisSinceLastTouch())
            listener.onMraidOpenUrl(externalUrl)
        }.onFailure { logger.w("Could not open ${io.cloudx.sdk.internal.renderer.toLogUrlSummary(externalUrl)}") }
    }

    /** The creative is hidden, volume is no longer watched and the bridge's work ends. */
    suspend fun cleanup() {
        audioVolumeTracker.stop()
        // Hidden is sent at most once, so repeated cleanup calls don't resend it.
        if (state != MraidState.HIDDEN) {
            state = MraidState.HIDDEN
            webView.runJavaScript("mraid._setState(${state.value.toJavaScriptArgument()})")
        }
        readyGate.reset()
        scope.cancel()
    }
}
