/*
 * Adapts an MRAID fullscreen ad to the interstitial adapter API. load, show, readiness and destroy
 * go straight to a FullscreenBidAdapterDelegate. The fullscreen ad's listener callbacks update the
 * delegate's state first and then forward to the adapter listener. The factory receives a listener
 * whose callbacks refer back to the delegate, so the ad must not call them while it is still being
 * built inside the delegate's initializer.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.bid.DEFAULT_BID_TTL
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.FullscreenBidAdapterDelegate
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.toCloudXError
import kotlin.time.Duration

/**
 * The default factory requires mraidWebView to be non-null and throws NullPointerException when
 * the delegate is built. Passing a custom factory skips that requirement.
 */
internal class MraidBidInterstitial constructor(
    context: Context,
    adm: String,
    mraidWebView: MraidWebView?,
    private val listener: CloudXInterstitialAdapterListener,
    private val rendererTelemetry: RendererTelemetry,
    closeButtonDelay: Duration,
    timeProviderService: TimeProviderService,
    ttl: Duration = DEFAULT_BID_TTL,
    bidReceivedAtElapsedRealtime: Long? = null,
    fullscreenAdFactory: (FullscreenAd.Listener) -> FullscreenAd = { adListener ->
        MraidFullscreenAd(
            context = context,
            adm = adm,
            mraidWebView = mraidWebView!!,
            closeButtonDelay = closeButtonDelay,
            listener = adListener,
            rendererTelemetry = rendererTelemetry,
            isRewarded = false,
        )
    },
) : CloudXInterstitialAdapter() {
    private val delegate = FullscreenBidAdapterDelegate(
        rendererTelemetry = rendererTelemetry,
        fullscreenAd = fullscreenAdFactory(createFullscreenAdListener()),
        leakMetricName = "fullscreen_interstitial_leak",
        ttl = ttl,
        timeProviderService = timeProviderService,
        bidReceivedAtElapsedRealtime = bidReceivedAtElapsedRealtime,
    )

    override fun destroy() {
        delegate.destroy()
    }

    override fun isAdReady(): Boolean = delegate.isAdReady()

    override fun load(params: CloudXAdapterLoadParams) {
        delegate.load()
    }

    override fun show(params: CloudXAdapterShowParams) {
        // show returns an error code when it can't present the ad, and that code is forwarded as
        // an ad error; null means there was no immediate error.
        delegate.show(params.activity)?.let { code ->
            listener.onAdError(code.toCloudXError())
        }
    }

    private fun createFullscreenAdListener(): FullscreenAd.Listener {
        return object : FullscreenAd.Listener {
            /**
             * Each terminal callback (load, load error, show error, hide) marks the terminal
             * delivered and updates loaded state before notifying, so the delegate's state is
             * already current when the listener reacts.
             */
            override fun onLoad() {
                delegate.markTerminalDelivered()
                delegate.markAdLoaded()
                listener.onAdLoaded()
            }

            override fun onLoadError() {
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onShow() {
                listener.onAdDisplayed()
            }

            override fun onShowError() {
                // Show failure is the only callback here that records its own telemetry event.
                rendererTelemetry.track("fullscreen_interstitial_present_failed")
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            }

            override fun onImpression() {
                listener.onAdImpression()
            }

            override fun onClick() {
                listener.onAdClicked()
            }

            override fun onComplete() {
                // Not reported for interstitials.
            }

            override fun onHide() {
                delegate.markTerminalDelivered()
                delegate.clearAdLoaded()
                listener.onAdHidden()
            }
        }
    }
}
