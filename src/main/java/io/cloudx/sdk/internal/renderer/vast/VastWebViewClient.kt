/*
 * Wraps the WebView that plays a VAST creative. It hands subresource requests to a media handler
 * and records load failures and renderer crashes in state flows that callers can observe. It
 * blocks every navigation the WebView tries on its own and passes allowed main-frame links to an
 * external handler. It times the first paint and the full load of each page. Call
 * markPageLoadStarted before loading a page, or no timing is reported. Each platform override
 * notifies BrandSafetyUtils and delegates to a public handle method, so tests can call that logic
 * directly.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.graphics.Bitmap
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager
import com.safedk.android.utils.Logger

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * destroyUnusableWebView is invoked only from onRenderProcessGone. timeProvider supplies the
 * uptime clock used for both load timings.
 */
@VisibleForTesting
internal class VastWebViewClient(
    private val logger: CloudXLogger,
    private val mediaRequestHandler: VastMediaRequestHandler,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val touchTracker: RendererTouchTracker,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    /**
     * Set to true in onPageFinished and never reset by this class, so it stays true across later
     * loads.
     */
    private val _isPageLoaded: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    /**
     * Set to true by a main-frame load error or a renderer crash and never cleared here;
     * subresource failures leave it false.
     */
    private val _hasUnrecoverableError: MutableStateFlow<Boolean> = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    /**
     * Holds the error from the most recent main-frame failure or render-process loss; media
     * failures only log and send telemetry.
     */
    private val _lastLoadError: MutableStateFlow<CloudXError?> = MutableStateFlow(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * While null, every main-frame navigation is denied. Returning false reports the external open
     * as failed.
     */
    var endCardNavigationHandler: ((url: String, touchedAtMs: Long) -> Boolean)? = null

    /**
     * When null, reportHtmlPaint and reportHtmlLoad return without tracking anything.
     */
    private var pageLoadStartMs: Long? = null
    private var htmlPaintReported = false
    private var htmlLoadReported = false

    /**
     * Resets both reported flags, so each load sends each metric at most once.
     */
    fun markPageLoadStarted() {
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    /**
     * Stops timing reports until the next markPageLoadStarted; the reported flags are left as they
     * are.
     */
    fun clearPageLoadTiming() {
        pageLoadStartMs = null
    }

    /**
     * A main-frame failure marks the whole creative unusable. Any other failure counts as a lost
     * media resource and only goes to logs and telemetry.
     */
    private fun handleLoadError(description: String, isMainFrame: Boolean, errorCode: Int? = null) {
        if (isMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                rendererName = "VastWebView",
                description = description,
                failingUrl = "(vast harness)",
                errorCode = errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true

            logger.e("Main-frame onReceivedError $description")
            return
        }

        // Media-only WebView: log but do not treat as unrecoverable.
        logger.e("VAST media subresource failed to load: $description")
        rendererTelemetry.track("renderer_media_load_failure", errorType = "android.webkit", errorCode = errorCode)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        CreativeInfoManager.onResourceLoaded("io.cloudx.sdk", view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        BrandSafetyUtils.onWebViewPageStarted("io.cloudx.sdk", view, url)
    }

    /**
     * This legacy callback has no request, so its error is always treated as main-frame.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->onReceivedError(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)V")
        BrandSafetyUtils.onWebViewReceivedError("io.cloudx.sdk", view, errorCode, description, failingUrl)
        handleLegacyReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * Forwards only the description; errorCode and failingUrl are not passed on.
     */
    fun handleLegacyReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        handleLoadError(description, isMainFrame = true)
    }

    /**
     * Main-frame status comes from the request, so failing subresources don't mark the creative
     * unusable.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->onReceivedError(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V")
        BrandSafetyUtils.onWebViewReceivedError("io.cloudx.sdk", view, request, error)
        handleReceivedError(view, request, error)
    }

    fun handleReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        handleLoadError(
            description = error.description.toString(),
            isMainFrame = request.isForMainFrame,
            errorCode = error.errorCode,
        )
    }

    /**
     * Main-frame HTTP errors fall through with no state change and no telemetry.
     */
    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (!request.isForMainFrame) {
            // Range probes may be answered with 416; that is not reported as a media failure.
            if (errorResponse.statusCode == HTTP_RANGE_NOT_SATISFIABLE) {
                logger.d("VAST media range probe answered 416 (ignored for telemetry)")
                return
            }
            logger.e("VAST media subresource HTTP ${errorResponse.statusCode}")
            rendererTelemetry.track(
                type = "renderer_media_load_failure",
                errorType = "android.webkit.http",
                errorCode = errorResponse.statusCode,
            )
        }
    }

    /**
     * Returning true tells the WebView the app handled the loss; the WebView can't be reused,
     * which is why destroyUnusableWebView runs first.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        _lastLoadError.value = RendererError.RenderProcessGone("VastWebView").toCloudXError()
        _hasUnrecoverableError.value = true

        logger.e(
            "onRenderProcessGone didCrash=${detail.didCrash()}"
        )
        destroyUnusableWebView()

        return true // prevents app crash
    }

    /**
     * The media handler's response, or null to let the WebView load normally, goes through
     * CreativeInfoManager, and its result is what the WebView gets.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->shouldInterceptRequest(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Landroid/webkit/WebResourceResponse;")
        return CreativeInfoManager.onWebViewResponseWithHeaders(
            "io.cloudx.sdk",
            view,
            request,
            interceptMediaRequest(view, request),
        )
    }

    fun interceptMediaRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        mediaRequestHandler.handle(request)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z")
        val handled = handleUrlLoading(view, request)
        BrandSafetyUtils.onShouldOverrideUrlLoading("io.cloudx.sdk", view, request, handled)
        return handled
    }

    /**
     * Checks run in order: handler present, URL allowed by RendererClickUrlPolicy, user touched.
     * For example, an allowed link before any touch is denied as user_activation_required. Every
     * main-frame request returns true, so the WebView never navigates itself.
     */
    fun handleUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe loads are not intercepted.
        if (!request.isForMainFrame) return false

        val navigate = endCardNavigationHandler
        if (navigate == null) {
            // No handler means no click was possible, so only the denial event is tracked.
            denyNavigation(reason = "disallowed_scheme", clickBlocked = false)
            return true
        }

        val url = request.url.toString()
        val safeHttpUrl = RendererClickUrlPolicy.toExternalUrl(url)
        if (safeHttpUrl == null) {
            denyNavigation(reason = "disallowed_scheme", clickBlocked = true)
            return true
        }

        // An external URL is only opened after a user touch.
        if (!touchTracker.wasTouched()) {
            denyNavigation(reason = "user_activation_required", clickBlocked = true)
            return true
        }

        // The time of the last touch is passed so the handler can judge the activation. The result
        // stays true even when opening fails.
        if (!navigate(safeHttpUrl, touchTracker.lastTouchAtMs())) {
            denyNavigation(reason = "external_open_failed", clickBlocked = true)
        }
        return true
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/vast/VastWebViewClient;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)Z")
        val handled = handleLegacyUrlLoading(view, url)
        BrandSafetyUtils.onShouldOverrideUrlLoading("io.cloudx.sdk", view, url, handled)
        return handled
    }

    /**
     * Every navigation from the legacy callback is blocked unconditionally.
     */
    fun handleLegacyUrlLoading(view: WebView?, url: String?): Boolean {
        logger.w("Blocking VAST harness navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", "legacy_callback")
        return true
    }

    /**
     * Measures from markPageLoadStarted to the first visible commit. For example, start 1000 and
     * now 1250 give 250 ms; a clock reading below start is clamped to 0.
     */
    @VisibleForTesting
    fun reportHtmlPaint() {
        val start = pageLoadStartMs ?: return
        if (htmlPaintReported) return
        htmlPaintReported = true
        rendererTelemetry.track(
            "renderer_html_paint_ms",
            durationMs = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
        )
    }

    /**
     * Same timing as reportHtmlPaint but ends at onPageFinished, so it is normally at least the
     * paint duration.
     */
    @VisibleForTesting
    fun reportHtmlLoad() {
        val start = pageLoadStartMs ?: return
        if (htmlLoadReported) return
        htmlLoadReported = true
        rendererTelemetry.track(
            "renderer_html_load_ms",
            durationMs = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L),
        )
    }

    /**
     * Called when the page's content first becomes visible; this ends the paint timing.
     */
    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        reportHtmlPaint()
    }

    /**
     * Sets the loaded flag before reporting, so observers see it even when timing is disabled.
     */
    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        _isPageLoaded.value = true
        reportHtmlLoad()
        logger.d("onPageFinished")
    }

    /**
     * Always tracks one denial event; renderer_click_blocked is added only when clickBlocked is
     * true.
     */
    private fun denyNavigation(reason: String, clickBlocked: Boolean) {
        logger.w("Blocking VAST navigation (reason=$reason)")
        rendererTelemetry.track("method_renderer_navigation_denied", reason)
        if (clickBlocked) {
            rendererTelemetry.track("renderer_click_blocked", reason)
        }
    }

    private companion object {
        /**
         * The status sent for a byte-range request the server can't satisfy; the media handler's
         * range probes can receive it.
         */
        const val HTTP_RANGE_NOT_SATISFIABLE = 416
    }
}
