/*
 * Lets a native ad fill a banner slot by wrapping a native adapter in the banner adapter type. The
 * native adapter is created from the banner params, with its listener replaced by one that passes
 * impressions, clicks, closes and errors on to the banner listener. When the native ad loads, it
 * is drawn into a new native ad view, and that view is reported as the loaded banner. Load,
 * destroy and the load-thread requirement go straight to the native adapter.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.R
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAd
import io.cloudx.sdk.toCloudXError

/**
 * A native ad shown in a banner slot: loads it through a native adapter and draws it into a
 * [CloudXNativeAdView] that becomes the banner's view.
 */
internal class NativeAdViewBridge(
    private val params: CloudXAdViewAdapterParams,
    factory: CloudXAdapterFactory<CloudXAdapterParams<CloudXNativeAdAdapterListener>, CloudXNativeAdAdapter>,
) : CloudXAdViewAdapter() {
    private val listener = params.listener
    /**
     * Every param comes from asNative() except the listener; the listener asNative provides throws
     * when read, so this override is required.
     */
    private val nativeAdapter = factory.create(object : CloudXAdapterParams<CloudXNativeAdAdapterListener> by params.asNative() {
        override val listener = object : CloudXNativeAdAdapterListener {
            override fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) = show(nativeAd, extraInfo)
            override fun onAdImpression(extraInfo: Bundle?) = this@NativeAdViewBridge.listener.onAdImpression(extraInfo)
            override fun onAdClicked(extraInfo: Bundle?) = this@NativeAdViewBridge.listener.onAdClicked(extraInfo)
            // A closed native ad is reported as a hidden banner, and expiry is ignored.
            override fun onAdClosed(extraInfo: Bundle?) = this@NativeAdViewBridge.listener.onAdHidden(extraInfo)
            override fun onAdExpired(extraInfo: Bundle?) = Unit
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) = this@NativeAdViewBridge.listener.onAdError(error, extraInfo)
        }
    })

    override val loadThreadRequirement get() = nativeAdapter.loadThreadRequirement

    private fun show(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
        // Only a CloudXRendererNativeAd can be drawn; any other native ad ends as an error, and
        // onAdLoaded is not called.
        val rendered = nativeAd as? CloudXRendererNativeAd ?: return listener.onAdError(
            CloudXErrorCode.ADAPTER_MISSING_NATIVE_AD_ASSETS.toCloudXError("This native ad can't be drawn in a banner slot"),
        )
        val view = CloudXNativeAdView(params.context).apply {
            // The title, body and call-to-action views get the SDK's resource ids before render
            // draws into the view.
            titleView.id = R.id.cloudx_nib_title
            bodyView.id = R.id.cloudx_nib_body
            callToActionView.id = R.id.cloudx_nib_cta
        }
        rendered.render(view)
        listener.onAdLoaded(view, extraInfo)
    }

    override fun load(params: CloudXAdapterLoadParams) = nativeAdapter.load(params)

    override fun destroy() = nativeAdapter.destroy()
}

@Suppress("UNCHECKED_CAST")
private fun CloudXAdViewAdapterParams.asNative(): CloudXAdapterParams<CloudXNativeAdAdapterListener> {
    val base = this
    return object : CloudXAdapterParams<CloudXNativeAdAdapterListener> {
        override val context = base.context
        override val adUnitId = base.adUnitId
        override val adm = base.adm
        override val serverExtras = base.serverExtras
        override val localExtras = base.localExtras
        /**
         * Reading this listener throws IllegalStateException through error(); the bridge overrides
         * it with its own.
         */
        override val listener: CloudXNativeAdAdapterListener get() = error("replaced by the bridge's listener")
        override val logger = base.logger
    }
}
