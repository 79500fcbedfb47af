/*
 * Renders an MRAID banner from bid markup in a WebView and reports its lifecycle to the adapter
 * listener. Construction links a viewability tracker to the MRAID manager and waits for the first
 * qualified impression to send the OMID impression and the displayed and impression callbacks.
 * load() checks the markup size, gets the advertising id, loads the HTML, then reports loaded or
 * error; after success it watches for an unrecoverable WebView error. All coroutines share one
 * main-immediate scope, which destroy() stops and then uses to tear down the tracker, manager and
 * WebView in that order.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.view.View
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * MRAID Bid Banner implementation
 *
 * DESIGN:
 * - Owns WebView lifecycle (load, destroy)
 * - Owns coroutine scope (cancelled on destroy)
 *
 * LIFECYCLE:
 * - load() → load HTML
 * - destroy() → cancel scope, destroy components
 */
internal class MraidBidBanner(
    context: Context,
    placementType: MraidPlacementType,
    private val adm: String,
    private val adapterListener: CloudXAdViewAdapterListener,
    private val mraidWebView: MraidWebView,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val rendererTelemetry: RendererTelemetry,
    externalLinkHandler: ExternalLinkHandler,
    createMraidManager: (MraidManagerListener) -> MraidManager = {
        MraidManager(context, mraidWebView, externalLinkHandler, it, placementType, rendererTelemetry = rendererTelemetry)
    },
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = {
        mraidWebView.createViewabilityTracker(it)
    },
) : CloudXAdViewAdapter() {

    // ========== Lifecycle guard ==========
    @Volatile
    private var destroyed = false
    // Set just before each onAdLoaded or onAdError call; if destroy() runs while it is still
    // false, leak telemetry is recorded.
    @Volatile
    private var terminalDelivered = false

    // ========== Coroutine scope ==========
    private val scope = ThreadUtils.createMainImmediateScope("MraidBidBanner")

    // ========== Components ==========
    private val mraidManager: MraidManager = createMraidManager(createMraidManagerListener())
    // Receives the scope declared above; properties initialise in declaration order, so moving the
    // scope below this line would pass an uninitialised value.
    private val visibilityTracker: ViewabilityTracker = createVisibilityTracker(scope)
    init {
        // Assumes the visibility tracker's first qualified impression is the ad displayed event.
        scope.launch {
            // first() completes after one emission, so these callbacks fire at most once per
            // banner even if later impressions qualify.
            visibilityTracker.qualifiedImpression.first()
            mraidWebView.fireOmidImpression()
            adapterListener.onAdDisplayed()
            adapterListener.onAdImpression()
        }
        // Every viewability and exposure change is forwarded to the manager until the scope's
        // children are cancelled.
        visibilityTracker.isViewable.onEach(mraidManager::updateViewability).launchIn(scope)
        visibilityTracker.exposure.onEach(mraidManager::updateExposure).launchIn(scope)
    }

    private fun createMraidManagerListener(): MraidManagerListener {
        return object : MraidManagerListener {
            /**
             * Any URL open from the creative counts as a click; the URL itself is not used here.
             */
            override fun onMraidOpenUrl(url: String) {
                adapterListener.onAdClicked()
            }

            override fun onMraidClose() = Unit // no-op for banner

            override fun onMraidReady() = Unit // no-op

            override fun onMraidOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
                // Banner/inline: orientation properties are ignored
            }

            override fun onMraidContentError(mediaType: String, src: String, error: String) {
                // Image failures are logged as optional assets; other media types are logged too,
                // but no content error fails the ad.
                if (mediaType == "image" || mediaType == "image-source") {
                    logger.w("Banner MRAID optional asset failed to load ($mediaType): $src ($error)")
                } else {
                    logger.w("Banner MRAID reported content load failure without failing the ad ($mediaType): $src ($error)")
                }
            }
        }
    }

    // Started only after a successful load; it suspends until the error flag becomes true, and
    // reports nothing if destroy() has already run.
    private fun observePostLoadError() = scope.launch {
        mraidWebView.hasUnrecoverableError.first { it }
        if (destroyed) return@launch
        val error = mraidWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        logger.w("MRAID banner WebView failed after load: ${error.formattedMessage}", error.cause)
        emitRendererFailure(rendererTelemetry, error, "renderer_render_failed", "post_load_failure")
        terminalDelivered = true
        adapterListener.onAdError(error)
    }

    // ========== destroy ==========

    @Synchronized
    override fun destroy() {
        // Together with @Synchronized, this makes repeated destroy() calls no-ops.
        if (destroyed) return
        destroyed = true
        if (!terminalDelivered) {
            rendererTelemetry.track("method_renderer_banner_leak")
        }
        // Only the children are cancelled so the scope can still launch the cleanup below; the
        // scope itself is cancelled once that cleanup completes.
        scope.coroutineContext.cancelChildren()
        scope.launch {
            try {
                // The nested finally blocks make manager cleanup and WebView destruction run even
                // if an earlier step throws.
                visibilityTracker.destroy()
            } finally {
                try {
                    mraidManager.cleanup()
                } finally {
                    mraidWebView.destroy()
                }
            }
        }.invokeOnCompletion {
            scope.cancel()
        }
    }

    // ========== load ==========

    override fun load(params: CloudXAdapterLoadParams) {
        // Size is counted in UTF-8 bytes rather than characters, so "é" counts as 2. When
        // trackAdmSizeRejection returns true, the message separates empty markup (0 bytes) from
        // oversized markup.
        val admSize = adm.toByteArray(Charsets.UTF_8).size
        if (trackAdmSizeRejection(rendererTelemetry, admSize)) {
            terminalDelivered = true
            adapterListener.onAdError(
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                    description = if (admSize == 0) "MRAID banner adm is empty." else "MRAID banner adm exceeds 8388608 bytes.",
                )
            )
            return
        }
        // Wire up clickthrough events from WebView
        mraidWebView.clickthroughEvent.onEach { adapterListener.onAdClicked() }.launchIn(scope)

        scope.launch {
            // The advertising id and its limit-ad-tracking flag are handed to the page together
            // with the markup.
            val advertisingIdData = advertisingIdProvider.getAdvertisingId()

            // Load MRAID HTML into WebView
            val result = mraidWebView.loadHtml(
                html = adm,
                advertisingId = advertisingIdData.advertisingId,
                lat = advertisingIdData.isLimitAdTrackingEnabled,
            )

            when (result) {
                is CXResult.Success -> {
                    // Creative size is only reported for markup that loaded.
                    rendererTelemetry.track("renderer_creative_size_bytes", value = admSize.toLong())
                    rendererTelemetry.track("renderer_load_success")
                    // Note: Impression fires when WebView becomes visible, not on HTML load
                    terminalDelivered = true
                    // The WebView itself is handed over as the ad view; it becomes visible only
                    // after this callback, and error watching starts last.
                    adapterListener.onAdLoaded(mraidWebView)

                    // Make WebView visible now that creative is ready
                    mraidWebView.visibility = View.VISIBLE
                    observePostLoadError()
                }

                is CXResult.Failure -> {
                    val error = result.error
                    logger.w("MRAID banner load failed: ${error.formattedMessage}", error.cause)
                    // The stage label separates initial load failures from the post-load failures
                    // reported by observePostLoadError.
                    emitRendererFailure(rendererTelemetry, error, "renderer_load_failed", "initial_load_failure")
                    terminalDelivered = true
                    adapterListener.onAdError(error)
                }
            }
        }
    }

    // One logger is shared by all banner instances.
    private companion object {
        private const val TAG = "MraidBidBanner"
        private val logger: CloudXLogger = CXLogger.forComponent(TAG)
    }
}
