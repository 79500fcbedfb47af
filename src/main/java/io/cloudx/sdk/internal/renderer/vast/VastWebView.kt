package io.cloudx.sdk.internal.renderer.vast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * WebView hosting the VAST video harness loaded as HTML.
 *
 * Player events: [registerBridge] wires `addWebMessageListener` so the video runtime can post
 * playback events to the native handler. Commands to the runtime are JS function calls
 * evaluated via [startVideo]/[pauseVideo]/etc.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class VastWebView(
    context: Context,
    rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
    private val isFullscreen: Boolean = true,
) : BaseWebView(context) {

    companion object {
        const val TAG = "VastWebView"

        /** Asset URL path reserved for the binary media; see [VastMediaRequestHandler]. */
        const val MEDIA_PATH_PREFIX = "/cloudx-vast/"

        /** The cached media file's URL on the in-WebView media origin. */
        fun mediaUrlFor(file: File) = "https://appassets.androidplatform.net$MEDIA_PATH_PREFIX${file.name}"
    }

    /**
     * Fullscreen uses 3000 ms, inline uses 1000 ms.
     */
    override val omidFlushDelayMs: Long = if (isFullscreen) 3_000L else 1_000L

    private val logger = CXLogger.forComponent(TAG)

    private var isDestroyed = false
    private val touchTracker = RendererTouchTracker(timeProvider)

    /**
     * Media requests are served from the "cloudx_vast" folder in the app cache. The client is
     * handed destroy so it can tear this view down itself.
     */
    private val webViewClientImpl = VastWebViewClient(
        logger,
        VastMediaRequestHandler(File(context.cacheDir, "cloudx_vast")),
        ::destroy,
        rendererTelemetry,
        touchTracker,
        timeProvider,
    )

    val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded

    val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError

    val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError

    init {
        // Hide scrollbars.
        scrollBarStyle = SCROLLBARS_INSIDE_OVERLAY
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        settings.apply {
            setSupportZoom(false)
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // Autoplay policy: play without a user gesture.
            mediaPlaybackRequiresUserGesture = false
        }
        setBackgroundColor(Color.BLACK)
        installRendererTouchTracking(this, touchTracker)
        webViewClient = webViewClientImpl
        // The view stays GONE until the caller makes it visible.
        visibility = GONE // Initially hidden.
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (false) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Touches are reported before normal dispatch, so consumption by the WebView does not hide
        // them.
        DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, event)
        return super.dispatchTouchEvent(event)
    }

    override fun destroy() {
        // destroy is idempotent. The flag also makes later runJavaScript and loadEndCardHtml calls
        // do nothing.
        if (isDestroyed) return
        isDestroyed = true
        super.destroy()
    }

    /**
     * Registers the JS bridge that receives creative events under the `CloudXVASTBridge` name.
     * Only the media origin is allowed, and messages from subframes are ignored.
     */
    @SuppressLint("RequiresFeature")
    fun registerBridge(bridge: VastBridge): Boolean {
        // Without a message listener, no playback events can arrive. The caller gets false and
        // decides how to proceed.
        if (!isBridgeSupported()) {
            logger.e("WEB_MESSAGE_LISTENER unsupported; VAST playback events cannot reach the SDK")
            return false
        }

        // The allowed origin matches the host used by mediaUrlFor, so only pages on that origin
        // can post events.
        WebViewCompat.addWebMessageListener(
            this,
            "CloudXVASTBridge",
            setOf("https://appassets.androidplatform.net"),
        ) { _, message, _, isMainFrame, _ ->
            if (isMainFrame) {
                // Messages with null data are dropped silently.
                message.data?.let { bridge.postMessage(it) }
            } else {
                logger.w("Ignoring VAST bridge message from subframe")
                return@addWebMessageListener
            }
        }

        return true
    }

    fun isBridgeSupported(): Boolean {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
    }

    // MARK: - Lifecycle commands (runtime methods)

    /**
     * Evaluates a JS expression in the WebView; does nothing once the WebView is destroyed.
     */
    private fun runJavaScript(js: String) {
        if (isDestroyed) return
        evaluateJavascript(js, null)
    }

    /**
     * The `window.__cloudxVast &&` guard turns a command into a no-op while the runtime object is
     * not yet defined.
     */
    fun startVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.start()")
    fun pauseVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.pause()")
    fun resumeVideo() = runJavaScript("window.__cloudxVast && window.__cloudxVast.resume()")

    /**
     * A Kotlin Boolean interpolates as true or false, which are valid JS literals.
     */
    fun setVideoMuted(muted: Boolean) =
        runJavaScript("window.__cloudxVast && window.__cloudxVast.setMuted($muted)")

    /**
     * Loads the end-card HTML.
     */
    fun loadEndCardHtml(html: String) {
        if (isDestroyed) return
        // This clears any page-load timing left by loadVideoHtml, so it does not apply to the
        // end-card load.
        webViewClientImpl.clearPageLoadTiming()
        loadDataWithDefaultBaseUrl(this, html)
    }

    /**
     * Loads the video harness HTML and suspends until the page finishes loading or fails.
     * Returns a success on load, a failure with the load error otherwise.
     */
    suspend fun loadVideoHtml(html: String): CXResult<Unit> =
        withContext(Dispatchers.Main) {

            try {
                // Timing is marked before the load call so callbacks fired during loading are
                // measured from this point.
                webViewClientImpl.markPageLoadStarted()
                loadDataWithDefaultBaseUrl(this@VastWebView, html)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                logger.e("Failed to load VAST harness HTML: $e")
                return@withContext RendererError.LoadCallFailed(TAG, e).toCloudXError().toFailure()
            }

            // Both StateFlows always hold a value, so combine emits immediately with the current
            // pair.
            val statusFlow = webViewClientImpl.isPageLoaded.combine(
                webViewClientImpl.hasUnrecoverableError
            ) { loaded, failed -> loaded to failed }

            // This suspends until either flag becomes true. It runs on Main, the same thread as
            // the client callbacks.
            val status = statusFlow.first { (loaded, failed) -> loaded || failed }

            return@withContext when {
                // If both flags are true, loaded wins.
                status.first -> Unit.toSuccess()

                else -> {
                    // A generic unrecoverable error is used when the client recorded no specific
                    // load error.
                    val error = webViewClientImpl.lastLoadError.value
                        ?: RendererError.UnrecoverableWebViewError(TAG).toCloudXError()
                    error.toFailure()
                }
            }
        }

    /**
     * Installs (when non-null) or clears the handler for end-card navigations; the handler
     * receives the URL and a Long and returns a Boolean.
     */
    fun setEndCardNavigationHandler(handler: ((String, Long) -> Boolean)?) {
        // Drop touches recorded before the handler was installed.
        if (handler != null) touchTracker.reset()
        webViewClientImpl.endCardNavigationHandler = handler
    }
}
