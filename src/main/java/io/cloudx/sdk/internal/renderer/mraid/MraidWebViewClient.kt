/*
 * Handles WebView callbacks for an MRAID creative and exposes the results as flows: page load,
 * unrecoverable errors with the last load error, and clickthroughs. markPageLoadStarted must be
 * called before each load for the paint and load timings to be reported, and each timing is sent
 * once per cycle. Main-frame load failures and a lost render process set the error flows, while
 * subresource failures are only logged and tracked. Main-frame navigations never load in place:
 * they go to the external link handler only when the URL passes the click policy and the user has
 * touched the view. Overrides wrap a public handle* method with brand-safety hook calls.
 */
package io.cloudx.sdk.internal.renderer.mraid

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
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.toLogUrlSummary
import io.cloudx.sdk.internal.renderer.trackWebViewClick

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Each handle* method holds the logic of its override, so that logic can be called without the
 * brand-safety calls.
 */
@VisibleForTesting
internal class MraidWebViewClient(
    private val logger: CloudXLogger,
    private val externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker,
    // Destroys a WebView that Android reports as no longer renderable.
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry,
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : WebViewClient() {

    /**
     * Null until markPageLoadStarted is called; while it is null, neither timing is reported.
     */
    private var pageLoadStartMs: Long? = null
    private var htmlLoadReported = false
    private var htmlPaintReported = false

    /**
     * Set to true when the page finishes; nothing in this class sets it back to false,
     * markPageLoadStarted included.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    /**
     * Holds the error from the last main-frame failure or render-process loss; nothing here clears
     * it.
     */
    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * A buffer of one lets tryEmit, called from the non-suspending WebView callback, hand the
     * event to active collectors. With no collector the event is lost, and if the buffer is full
     * it is dropped.
     */
    private val _clickthroughEvent = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1
    )
    val clickthroughEvent: SharedFlow<Unit> = _clickthroughEvent.asSharedFlow()

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        _isPageLoaded.value = true
        reportHtmlLoad()
        logger.d("onPageFinished ${toLogUrlSummary(url)}")
    }

    // Only the first commit per pageLoadStartMs is reported.
    override fun onPageCommitVisible(view: WebView, url: String) {
        super.onPageCommitVisible(view, url)
        reportHtmlPaint()
    }

    // Arms the per-cycle first-commit + page-finish flags consumed by
    // onPageCommitVisible/onPageFinished.
    fun markPageLoadStarted() {
        pageLoadStartMs = timeProvider.uptimeMillis()
        htmlPaintReported = false
        htmlLoadReported = false
    }

    @VisibleForTesting
    fun reportHtmlPaint() {
        // For example, a start at 1000 ms and a call at 1250 ms track 250; coerceAtLeast keeps the
        // value from going negative.
        val start = pageLoadStartMs ?: return
        if (htmlPaintReported) return
        htmlPaintReported = true
        rendererTelemetry.track("renderer_html_paint_ms", durationMs = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L))
    }

    @VisibleForTesting
    fun reportHtmlLoad() {
        val start = pageLoadStartMs ?: return
        // A second onPageFinished in the same cycle returns here.
        if (htmlLoadReported) return
        htmlLoadReported = true
        rendererTelemetry.track("renderer_html_load_ms", durationMs = (timeProvider.uptimeMillis() - start).coerceAtLeast(0L))
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/mraid/MraidWebViewClient;->onReceivedError(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V")
        BrandSafetyUtils.onWebViewReceivedError("io.cloudx.sdk", view, request, error)
        handleReceivedError(view, request, error)
    }

    fun handleReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // Passes the request's main-frame flag and the error code, so subresource failures take
        // the non-fatal branch.
        handleLoadError(
            description = error.description.toString(),
            failingUrl = request.url.toString(),
            isMainFrame = request.isForMainFrame,
            errorCode = error.errorCode
        )
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/mraid/MraidWebViewClient;->onReceivedError(Landroid/webkit/WebView;ILjava/lang/String;Ljava/lang/String;)V")
        BrandSafetyUtils.onWebViewReceivedError("io.cloudx.sdk", view, errorCode, description, failingUrl)
        handleLegacyReceivedError(view, errorCode, description, failingUrl)
    }

    fun handleLegacyReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String,
    ) {
        // The legacy callback carries no frame information, so every error here is treated as
        // main-frame and marks the WebView unrecoverable; no error code is forwarded.
        handleLoadError(
            description = description,
            failingUrl = failingUrl,
            isMainFrame = true,
        )
    }

    private fun handleLoadError(
        description: String,
        failingUrl: String,
        isMainFrame: Boolean,
        errorCode: Int? = null,
    ) {
        if (isMainFrame) {
            // The error is stored before the flag is raised, so a collector reacting to
            // hasUnrecoverableError can already read it.
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                rendererName = "MraidWebView",
                description = description,
                failingUrl = failingUrl,
                errorCode = errorCode,
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description (${toLogUrlSummary(failingUrl)})")
        } else {
            // Subresource failures leave both error flows untouched; they are only logged and
            // counted.
            logger.w(
                "Optional creative subresource failed to load, but the ad can usually still render: " +
                    "$description (${toLogUrlSummary(failingUrl)})"
            )
            rendererTelemetry.track(
                "renderer_subresource_failure",
                errorType = "android.webkit",
                errorCode = errorCode,
            )
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/mraid/MraidWebViewClient;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z")
        val handled = handleUrlLoading(view, request)
        BrandSafetyUtils.onShouldOverrideUrlLoading("io.cloudx.sdk", view, request, handled)
        return handled
    }

    fun handleUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false lets the WebView load the subframe itself.
        if (!request.isForMainFrame) {
            // Do not override subframe navigations.
            return false
        }
        val requestedUrl = request.url.toString()

        val externalUrl = RendererClickUrlPolicy.toExternalUrl(requestedUrl)
        // A URL with a disallowed scheme is reported with that reason even after a touch, and each
        // block records two telemetry events.
        if (externalUrl == null) {
            logger.w("Blocking renderer navigation with unsupported URL (${toLogUrlSummary(requestedUrl)})")
            rendererTelemetry.track("method_renderer_navigation_denied", errorConstant = "disallowed_scheme")
            rendererTelemetry.track("renderer_click_blocked", errorConstant = "disallowed_scheme")
            return true
        }
        if (!touchTracker.wasTouched()) {
            logger.w("Blocking renderer navigation without user touch (${toLogUrlSummary(requestedUrl)})")
            rendererTelemetry.track("method_renderer_navigation_denied", errorConstant = "user_activation_required")
            rendererTelemetry.track("renderer_click_blocked", errorConstant = "user_activation_required")
            return true
        }
        // The handler opens the URL outside the WebView; the click timing and the clickthrough
        // event are emitted only on success.
        externalLinkHandler(externalUrl)
            .onSuccess {
                trackWebViewClick(
                    rendererTelemetry = rendererTelemetry,
                    externalUrl = externalUrl,
                    millisSinceLastTouch = touchTracker.millisSinceLastTouch(),
                )
                _clickthroughEvent.tryEmit(Unit)
            }
            .onFailure {
                logger.e(
                    "Failed to open external URL (${toLogUrlSummary(externalUrl)})",
                    it
                )
                // A failed open is logged and tracked, but the navigation is still consumed.
                rendererTelemetry.track(
                    "method_renderer_navigation_denied",
                    errorConstant = "external_open_failed",
                )
            }
        // Every main-frame navigation returns true, so the WebView itself never navigates away
        // from the creative.
        return true
    }

    @Suppress("DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        Logger.d("CloudX|SafeDK: Execution> Lio/cloudx/sdk/internal/renderer/mraid/MraidWebViewClient;->shouldOverrideUrlLoading(Landroid/webkit/WebView;Ljava/lang/String;)Z")
        val handled = handleLegacyUrlLoading(view, url)
        BrandSafetyUtils.onShouldOverrideUrlLoading("io.cloudx.sdk", view, url, handled)
        return handled
    }

    // The legacy callback always blocks navigation.
    fun handleLegacyUrlLoading(view: WebView?, url: String?): Boolean {
        // The URL is never inspected or opened, so this path produces no clickthrough.
        logger.w("Blocking MRAID navigation via legacy WebView callback")
        rendererTelemetry.track("method_renderer_navigation_denied", errorConstant = "legacy_callback")
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Only forwards the start to the brand-safety hook; timing starts in markPageLoadStarted,
        // not here.
        BrandSafetyUtils.onWebViewPageStarted("io.cloudx.sdk", view, url)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        CreativeInfoManager.onResourceLoaded("io.cloudx.sdk", view, url)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val defaultResponse = super.shouldInterceptRequest(view, request)
        // The WebView receives whatever CreativeInfoManager returns for the default response.
        return CreativeInfoManager.onWebViewResponseWithHeaders("io.cloudx.sdk", view, request, defaultResponse)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // As with main-frame failures, the error is set before the flag.
        _lastLoadError.value = RendererError.RenderProcessGone(
            rendererName = "MraidWebView",
        ).toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        destroyUnusableWebView()
        return true
    }
}
