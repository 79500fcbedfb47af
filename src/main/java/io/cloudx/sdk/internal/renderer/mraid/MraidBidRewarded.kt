/*
 * Adapts a full-screen ad to the CloudXRewardedAdapter contract. Load, show, readiness and destroy
 * go to a FullscreenBidAdapterDelegate. The ad's listener callbacks update the delegate's loaded
 * and terminal state before forwarding to the adapter listener. The factory parameter lets VAST
 * supply its own ad; the default builds an MraidFullscreenAd and needs a non-null mraidWebView.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/** Rewarded adapter over a full-screen ad (MRAID by default): the reward goes out when the creative completes. */
internal class MraidBidRewarded(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView?,
    private val reward: CloudXReward,
    private val listener: CloudXRewardedAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    closeButtonDelay: Duration,
    timeProviderService: TimeProviderService,
    ttl: Duration = DEFAULT_BID_TTL,
    bidReceivedAtElapsedRealtime: Long? = null,
    fullscreenAdFactory: (FullscreenAd.Listener) -> FullscreenAd = {
        MraidFullscreenAd(context, adm, mraidWebView!!, closeButtonDelay, it, rendererTelemetry, isRewarded = true)
    },
) : CloudXRewardedAdapter() {
    // Built at construction with the listener below. Those callbacks use delegate, so the ad must
    // not call them from inside the factory. ttl, the time provider and the receive time go to the
    // delegate, together with a leak metric name specific to this format.
    private val delegate: FullscreenBidAdapterDelegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = fullscreenAdFactory(createListener()),
        leakMetricName = "fullscreen_rewarded_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
    )

    override fun load(params: CloudXAdapterLoadParams) = delegate.load()

    override fun show(params: CloudXAdapterShowParams) {
        // A non-null result from delegate.show is a show failure and is reported to the listener
        // as an adapter error; a null result raises no error here.
        delegate.show(params.activity)?.let { listener.onAdError(it.toCloudXError()) }
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun destroy() = delegate.destroy()

    private fun createListener() = object : FullscreenAd.Listener {
        override fun onLoad() {
            // Each terminal callback (load, load error, show error, hide) marks the delegate
            // before notifying the listener, so all of them share the same bookkeeping.
            delegate.markTerminalDelivered()
            delegate.markAdLoaded()
            listener.onAdLoaded()
        }

        override fun onLoadError() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onShow() = listener.onAdDisplayed()

        override fun onShowError() {
            rendererTelemetry.track("fullscreen_rewarded_present_failed")
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
        }

        override fun onImpression() = listener.onAdImpression()

        override fun onClick() = listener.onAdClicked()

        // The reward goes out only when the creative reports completion, not on show or hide.
        override fun onComplete() = listener.onUserRewarded(reward)

        override fun onHide() {
            delegate.markTerminalDelivered()
            delegate.clearAdLoaded()
            listener.onAdHidden()
        }
    }
}
