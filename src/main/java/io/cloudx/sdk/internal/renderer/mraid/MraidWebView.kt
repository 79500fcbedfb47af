package io.cloudx.sdk.internal.renderer.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose
import com.safedk.android.analytics.brandsafety.DetectTouchUtils
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.installRendererTouchTracking
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.wrapMarkupAsHtmlDocument
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first

/**
 * WebView configured for MRAID creative rendering.
 *
 * `loadHtml()` wraps raw markup when needed, registers document-start MRAID and
 * inline-video helpers, and loads the page.
 * Document-start scripts apply only to HTML loaded after installation.
 *
 * Resolves only on a terminal outcome: page-finished success, or an unrecoverable
 * WebView error.
 *
 * OMID support:
 * - After the MRAID page finishes, [loadHtml] calls [MraidOmidController.onPageFinished].
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class MraidWebView(
    context: Context,
    private val placementType: MraidPlacementType,
    externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker = RendererTouchTracker(),
    private val mraidJavaScriptBuilder: MraidJavaScriptBuilder = MraidJavaScriptBuilder(context),
    rendererTelemetry: RendererTelemetry,
    omidCreativeInfo: OmidCreativeInfo,
    private val inlineVideoMuteEnabled: Boolean = true,
) : BaseWebView(context) {

    // Guards against repeated destroy() and running JavaScript after destroy().
    private var isDestroyed = false

    internal companion object {
        const val TAG = "MraidWebView"

        @VisibleForTesting
        internal val MRAID_ALLOWED_ORIGINS = setOf("https://appassets.androidplatform.net")

        @VisibleForTesting
        internal fun shouldInstallInlineVideoMute(
            placementType: MraidPlacementType,
            inlineVideoMuteEnabled: Boolean,
        ): Boolean = placementType == MraidPlacementType.INLINE && inlineVideoMuteEnabled

        private fun forwardBridgeMessage(
            view: MraidWebView,
            bridge: MraidBridge,
            webView: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            mainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy
        ) {
            // Only main-frame messages reach the bridge. A subframe posting to CloudXMRAIDBridge
            // is logged and ignored.
            if (!mainFrame) {
                // Only top-frame messages are forwarded to the bridge.
                view.logger.w("Ignoring MRAID bridge message from subframe")
                return
            }
            // Messages with no string data are dropped.
            message.data?.let { bridge.postMessage(it) }
        }
    }

    internal val logger: CloudXLogger = CXLogger.forComponent(TAG)
    internal val documentStartScripts = DocumentStartScriptRegistry()
    internal val omid = MraidOmidController(
        creativeInfo = omidCreativeInfo,
        omidManager = OmidManager.instance(context),
        omidSessionFactory = OmidSessionFactory,
        rendererTelemetry = rendererTelemetry,
    )

    /**
     * Interstitial: 3 s. Inline: 1 s.
     */
    override val omidFlushDelayMs: Long =
        if (placementType == MraidPlacementType.INTERSTITIAL) 3000L else 1000L
    internal val webViewClientImpl = MraidWebViewClient(
        logger = logger,
        externalLinkHandler = externalLinkHandler,
        touchTracker = touchTracker,
        destroyUnusableWebView = ::destroy,
        rendererTelemetry = rendererTelemetry
    )
    /**
     * These are the client's own flows exposed directly, not copies, so they reflect the most
     * recent load.
     */
    val isPageLoaded: StateFlow<Boolean> = webViewClientImpl.isPageLoaded
    val hasUnrecoverableError: StateFlow<Boolean> = webViewClientImpl.hasUnrecoverableError
    val lastLoadError: StateFlow<CloudXError?> = webViewClientImpl.lastLoadError
    val clickthroughEvent: SharedFlow<Unit> = webViewClientImpl.clickthroughEvent

    // Bridge is attached in init when muting is enabled; cleared in destroy().
    private var inlineVideoMuteBridge: InlineVideoMuteBridge? = null

    init {
        // WebView configuration for MRAID creatives
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        setHorizontalScrollBarEnabled(false)
        setVerticalScrollBarEnabled(false)

        settings.apply {
            // Disable zoom - MRAID creatives should not zoom
            setSupportZoom(false)

            // Enable JavaScript - MRAID creatives require JavaScript execution for ad interactions
            javaScriptEnabled = true

            // Disable JavaScript-initiated windows - creatives should not spawn new windows independently
            javaScriptCanOpenWindowsAutomatically = false

            // Enable DOM storage - required for many MRAID creatives to store state
            domStorageEnabled = true

            // Disable file access - creatives should not access local files
            allowFileAccess = false
            allowContentAccess = false

            // Allow autoplay for inline or inline-video MRAID ads
            mediaPlaybackRequiresUserGesture = false
        }

        // Make WebView background transparent
        setBackgroundColor(Color.TRANSPARENT)

        // Apply rendered-region touch tracking
        installRendererTouchTracking(this, touchTracker)

        // Set WebViewClient to monitor page lifecycle and clicks
        webViewClient = webViewClientImpl

        // Install inline-video mute bridge before the creative loads.
        if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
            val bridge = InlineVideoMuteBridge(rendererTelemetry).also {
                // This name must match the one removed in destroy().
                addJavascriptInterface(it, "clxInlineVideoMute")
            }
            inlineVideoMuteBridge = bridge
        }

        // Stays GONE until something outside this class makes it visible.
        visibility = GONE // Hide WebView initially to prevent showing unstyled content
    }

    /**
     * Installs the MRAID runtime and inline-video mute script
     * via `WebViewCompat.addDocumentStartJavaScript`.
     *
     * This is a WebView configuration step — it must be called on the main thread.
     * Returns `null` if `DOCUMENT_START_SCRIPT` is not supported or installation fails —
     * callers should treat that as a hard renderer error.
     */
    @SuppressLint("RequiresFeature") // feature checked before each call
    private fun installDocumentStartScripts(advertisingId: String, lat: Boolean): DocumentStartScriptRegistration? {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            logger.e("DOCUMENT_START_SCRIPT unsupported; MRAID renderer requires document-start injection")
            return null
        }
        logger.d("Installing MRAID runtime with document-start script injection")
        val scripts = mutableListOf<ScriptHandler>()
        return try {
            scripts.add(
                WebViewCompat.addDocumentStartJavaScript(
                    this,
                    mraidJavaScriptBuilder.build(placementType, true, advertisingId, lat),
                    MRAID_ALLOWED_ORIGINS
                )
            )
            if (shouldInstallInlineVideoMute(placementType, inlineVideoMuteEnabled)) {
                scripts.add(
                    WebViewCompat.addDocumentStartJavaScript(
                        this,
                        InlineVideoMuteJavaScript.SCRIPT,
                        InlineVideoMuteJavaScript.ALLOWED_ORIGINS
                    )
                )
            }
            DocumentStartScriptRegistration(scripts)
        } catch (e: Exception) {
            // Rolls back any handlers already added, so a failure on the mute script does not
            // leave the MRAID script installed alone. Each removal is wrapped so that one failing
            // removal does not stop the rest.
            scripts.forEach { runCatching { it.remove() } }
            logger.e("Failed to install MRAID document-start script", e)
            null
        }
    }

    /** Marks a view as an OMID friendly obstruction. */
    fun addOmidFriendlyObstruction(view: View, purpose: FriendlyObstructionPurpose = FriendlyObstructionPurpose.CLOSE_AD, reason: String = "SDK close button HTML") = omid.addFriendlyObstruction(view, purpose, reason)

    /**
     * Destroys the WebView and cancels pending operations.
     * Overrides [BaseWebView.destroy] to clean up document-start scripts first.
     */
    @SuppressLint("RequiresFeature")
    override fun destroy() {
        // destroy() may be reached more than once, including through the client's stale-WebView
        // callback. Cleanup runs only the first time.
        if (isDestroyed) return
        isDestroyed = true
        try {
            inlineVideoMuteBridge?.let {
                // Wrapped so that detach() still runs if removing the interface throws.
                runCatching { removeJavascriptInterface("clxInlineVideoMute") }
                it.detach()
            }
            inlineVideoMuteBridge = null
            documentStartScripts.remove()
        } catch (e: Exception) {
            logger.e("Failed to remove document-start scripts", e)
        } finally {
            // Complete OMID lifecycle before super.destroy().
            try {
                // The nested finally makes super.destroy() run even if omid.finish() throws.
                // Script-removal failures above are logged, not rethrown, so OMID finishing still
                // runs.
                omid.finish()
            } finally {
                super.destroy()
            }
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The touch-detection hook sees every event before normal dispatch. Its result does not
        // affect the return value.
        DetectTouchUtils.viewOnTouch("io.cloudx.sdk", this, event)
        return super.dispatchTouchEvent(event)
    }

    fun fireOmidImpression() = omid.fireImpression()

    /** Loads [html] with the MRAID runtime installed; the work runs on the main dispatcher. */
    suspend fun loadHtml(html: String, advertisingId: String, lat: Boolean): CXResult<Unit> = coroutineScope {
        withContext(Dispatchers.Main) {
            // Remove stale scripts from any prior load to avoid duplicate injection.
            documentStartScripts.remove()
            // A null result means either no DOCUMENT_START_SCRIPT support or an install exception.
            // Both are reported as DocumentStartScriptUnsupported.
            val registration =
                installDocumentStartScripts(advertisingId, lat)
                    ?: return@withContext RendererError.DocumentStartScriptUnsupported(TAG).toCloudXError().toFailure()
            // Keeps the registration so the next loadHtml() or destroy() can remove these scripts.
            documentStartScripts.replace(registration)

            try {
                val mraidHtml = wrapMarkupAsHtmlDocument(html)
                // Marked before the load call, and on the main thread, so the client's state is
                // set before any callback for this load can run.
                webViewClientImpl.markPageLoadStarted()
                loadDataWithDefaultBaseUrl(this@MraidWebView, omid.injectInto(mraidHtml))
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                logger.e("Failed to load HTML: $e")
                return@withContext RendererError.LoadCallFailed(TAG, e).toCloudXError().toFailure()
            }
            // Wait until the page finishes loading or fails unrecoverably.
            val isLoaded = combine(
                webViewClientImpl.isPageLoaded,
                webViewClientImpl.hasUnrecoverableError
            ) { isPageLoaded: Boolean, hasError: Boolean ->
                isPageLoaded to hasError
            }
                .first { (isPageLoaded, hasError) ->
                    isPageLoaded || hasError
                }
                .first
            // A page finish wins over an error when both flags are true. False here can only mean
            // hasUnrecoverableError was true.
            if (isLoaded) {
                // The OMID page-finished step runs only after a successful load.
                omid.onPageFinished(this@MraidWebView)
                Unit.toSuccess()
            } else {
                (webViewClientImpl.lastLoadError.value
                    ?: RendererError.UnrecoverableWebViewError(TAG).toCloudXError()).toFailure()
            }
        }
    }

    fun millisSinceLastTouch(): Long? = touchTracker.millisSinceLastTouch()

    fun wasTouched(): Boolean = touchTracker.wasTouched()


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The zero-size branch is never taken; measuring always defers to WebView.
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Registers the MRAID bridge to receive JavaScript messages from the WebView.
     */
    @SuppressLint("RequiresFeature")
    fun registerBridge(bridge: MraidBridge) {
        WebViewCompat.addWebMessageListener(
            this,
            "CloudXMRAIDBridge",
            setOf("https://appassets.androidplatform.net")
        ) { webView, message, sourceOrigin, isMainFrame, replyProxy ->
            forwardBridgeMessage(this, bridge, webView, message, sourceOrigin, isMainFrame, replyProxy)
        }
    }

    fun runJavaScript(js: String) {
        // After destroy() the script is dropped silently instead of being evaluated on a destroyed
        // WebView.
        if (isDestroyed) return
        evaluateJavascript(js, null)
    }
}
