/*
 * Builds the SDK's RendererFactories. For each ad format, a lambda picks a renderer by creative
 * type and wires in the bid's telemetry, bid id and advertiser domains. HTML and MRAID markup go
 * to MRAID adapters, each with a fresh MraidWebView. VAST markup goes to the VAST banner, or to
 * the MRAID full-screen adapters, which are given a VastFullscreenAd factory instead of a WebView.
 * Any other creative type makes error() throw IllegalStateException when that factory lambda runs.
 */
package io.cloudx.sdk.internal.renderer

import android.content.Context
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.initialization.RendererFactories
import io.cloudx.sdk.internal.renderer.mraid.MraidBidBanner
import io.cloudx.sdk.internal.renderer.mraid.MraidBidInterstitial
import io.cloudx.sdk.internal.renderer.mraid.MraidBidRewarded
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.vast.VastBidBanner
import io.cloudx.sdk.internal.renderer.vast.VastFullscreenAd
import io.cloudx.sdk.internal.renderer.vast.VastWebView

/**
 * Creates the WebView inside the telemetry's web-view creation tracking. A null adomain becomes an
 * empty list for the Open Measurement creative info. Only the banner passes
 * inlineVideoMuteEnabled, so full-screen WebViews keep the default of true.
 */
private fun mraidWebView(
    context: Context,
    placementType: MraidPlacementType,
    telemetry: RendererTelemetry,
    bidId: String,
    adomain: List<String>?,
    inlineVideoMuteEnabled: Boolean = true,
) = trackWebViewCreateOn(telemetry) {
    MraidWebView(
        context, placementType, ExternalLinkHandlerImpl(context), rendererTelemetry = telemetry,
        omidCreativeInfo = OmidCreativeInfo(bidId, adomain.orEmpty()), inlineVideoMuteEnabled = inlineVideoMuteEnabled,
    )
}

/**
 * Inline wrapper that hands the creation block to telemetry.trackWebViewCreate and returns its T
 * result.
 */
private inline fun <T> trackWebViewCreateOn(telemetry: RendererTelemetry, block: () -> T): T = telemetry.trackWebViewCreate(block = block)

/** The SDK's renderers: HTML and MRAID creatives in an MRAID WebView, VAST video in the VAST player. */
internal val sdkRendererFactories = RendererFactories(
    banner = { context, adm, listener, type, _, _, telemetry, bidId, adomain, _, inlineVideoMuteEnabled ->
        when (type) {
            // Banners use the INLINE placement type both for the adapter and for the WebView's
            // MRAID runtime. Interstitial and rewarded use INTERSTITIAL.
            CreativeType.HTML, CreativeType.MRAID -> MraidBidBanner(
                context, MraidPlacementType.INLINE, adm, listener,
                mraidWebView(context, MraidPlacementType.INLINE, telemetry, bidId, adomain, inlineVideoMuteEnabled),
                AdvertisingIdProvider.instance(context), telemetry, ExternalLinkHandlerImpl(context),
            )
            // VAST banners get a VastWebView built with isFullscreen = false, because the video
            // plays inside the banner slot.
            CreativeType.VAST -> VastBidBanner(
                context, VastWebView(context, telemetry, isFullscreen = false), adm, listener, telemetry, bidId, adomain,
            )
            else -> error("No $type banner renderer")
        }
    },
    interstitial = { context, adm, listener, type, playerConfig, ttl, receivedAt, telemetry, bidId, adomain ->
        when (type) {
            // The close delay comes from playerConfig's closeButtonDelay, which is null when there
            // is no player config, and passes through resolveCloseButtonDelay.
            CreativeType.HTML, CreativeType.MRAID -> MraidBidInterstitial(
                context, adm, mraidWebView(context, MraidPlacementType.INTERSTITIAL, telemetry, bidId, adomain), listener, telemetry,
                resolveCloseButtonDelay(playerConfig?.closeButtonDelay), TimeProviderService(), ttl, receivedAt,
            )
            // VAST reuses the MRAID interstitial adapter with no WebView. The trailing lambda
            // replaces the adapter's default full-screen ad, so the adapter's lifecycle drives a
            // VastFullscreenAd built with the listener the adapter passes in.
            CreativeType.VAST -> MraidBidInterstitial(
                context, adm, null, listener, telemetry, resolveCloseButtonDelay(playerConfig?.closeButtonDelay), TimeProviderService(), ttl, receivedAt,
            ) { VastFullscreenAd(context, adm, it, telemetry, isRewarded = false, playerConfig, bidId, adomain) }
            else -> error("No $type interstitial renderer")
        }
    },
    rewarded = { context, adm, reward, listener, type, playerConfig, ttl, receivedAt, telemetry, bidId, adomain ->
        when (type) {
            // A missing reward is replaced by a fixed default CloudXReward, so the adapter always
            // has one to pay out.
            CreativeType.HTML, CreativeType.MRAID -> MraidBidRewarded(
                context, adm, mraidWebView(context, MraidPlacementType.INTERSTITIAL, telemetry, bidId, adomain),
                reward ?: CloudXReward("", 0), listener, telemetry,
                resolveCloseButtonDelay(playerConfig?.closeButtonDelay), TimeProviderService(), ttl, receivedAt,
            )
            // Same as the interstitial VAST path, but with isRewarded = true; the adapter keeps
            // the reward for onComplete.
            CreativeType.VAST -> MraidBidRewarded(
                context, adm, null, reward ?: CloudXReward("", 0), listener, telemetry,
                resolveCloseButtonDelay(playerConfig?.closeButtonDelay), TimeProviderService(), ttl, receivedAt,
            ) { VastFullscreenAd(context, adm, it, telemetry, isRewarded = true, playerConfig, bidId, adomain) }
            else -> error("No $type rewarded renderer")
        }
    },
)
