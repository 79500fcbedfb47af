/*
 * Reuses VastFullscreenAd for a banner. Its listener maps player events to the ad-view listener, a
 * presenter that only reports visibility replaces the full-screen activity, and dismissal just
 * reports the banner hidden. load starts the player; the first visibility in the container mutes
 * the video and presents it.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.content.Context
import android.view.View
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewForegroundListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.toCloudXError

/**
 * An inline VAST video in a banner slot, muted: the VAST player's pipeline without its container.
 * The video plays once the banner is visible; the banner is "displayed" while it plays, so refresh
 * waits for it.
 */
internal class VastBidBanner(
    context: Context,
    private val webView: VastWebView,
    adm: String,
    private val listener: CloudXAdViewAdapterListener,
    rendererTelemetry: RendererTelemetry,
    bidId: String,
    adomain: List<String>?,
) : CloudXAdViewAdapter(), CloudXAdViewForegroundListener {
    /**
     * Limits presentation to the first visibility in the container; later visibility callbacks are
     * ignored.
     */
    private var playing = false

    /**
     * The presenter calls the presentation's onVisible directly instead of opening an activity.
     * The dismiss callback reports the banner hidden and returns true.
     */
    private val player = VastFullscreenAd(
        context, adm, object : FullscreenAd.Listener {
            override fun onLoad() {
                // The WebView is shown and handed to the container only once the video has loaded.
                webView.visibility = View.VISIBLE
                listener.onAdLoaded(webView)
            }

            override fun onLoadError() = listener.onAdError(CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("The VAST video did not load"))
            // onAdDisplayed is sent from onVisibleInAdViewContainer instead, so the player's show
            // event is ignored.
            override fun onShow() = Unit
            override fun onShowError() = listener.onAdError(CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError())
            override fun onImpression() = listener.onAdImpression()
            override fun onClick() = listener.onAdClicked()
            override fun onComplete() = Unit
            override fun onHide() = listener.onAdHidden()
        },
        rendererTelemetry, isRewarded = false, playerConfig = null, bidId = bidId, adomain = adomain, webView = webView,
        presenter = VastPresenter { _, presentation -> presentation.listener.onVisible() },
        dismiss = {
            listener.onAdHidden()
            true
        },
    )

    override fun load(params: CloudXAdapterLoadParams) = player.load()

    override fun onVisibleInAdViewContainer() {
        if (playing) return
        playing = true
        // Muted before present, so inline playback starts silent.
        webView.setVideoMuted(true)
        player.present(webView.context)
        listener.onAdDisplayed()
    }

    override fun destroy() = player.destroy()
}
