/*
 * Serves Google ads that were loaded before any bid. Banners, MRECs and natives come from the
 * GooglePrefetchWorker in WorkerHolder, and full-screen ads come from the PreloaderRegistry in
 * PreloaderHolder. getGoogleWaterfallPlacements reads init data into PlacementConfig lists. The
 * factories make a new adapter on each call, and its load takes a ready ad, limited to the bid's
 * "adUnitId" extra when one is given. When no holder is set or no ad is ready, load reports no
 * fill at once instead of requesting one. Each adapter nulls its listener on destroy, so later
 * callbacks report nothing.
 */
package io.cloudx.adapter.googlewaterfall

import android.app.Activity
import android.os.Bundle
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd
import io.cloudx.adapter.googlecommon.GooglePrefetchWorker
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementFormat
import io.cloudx.adapter.googlecommon.PlacementType
import io.cloudx.adapter.googlecommon.PreloaderRegistry
import io.cloudx.adapter.googlewaterfall.prefetch.GwNativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray

/** The prefetch worker of the latest init, which holds the banner, MREC and native ads ready. */
internal object WorkerHolder : AtomicReference<GooglePrefetchWorker?>()

/** The preloader registry of the latest init, which holds the full-screen ads ready. */
internal object PreloaderHolder : AtomicReference<PreloaderRegistry?>()

/**
 * Init data: "googleWaterfallPlacements", a JSON array of {"adUnitId", "format"} (a [PlacementFormat]
 * name, any case), with an optional "type" (Gam or AdMob; by default Gam for an ad unit path such as
 * "/6499/banner", else AdMob) and "bufferSize". Entries that can't be read are left out.
 */
internal fun getGoogleWaterfallPlacements(serverExtras: Bundle): List<PlacementConfig> {
    /**
     * Text that can't be parsed as a JSON array gives an empty list instead of an error.
     */
    val array = runCatching { JSONArray(serverExtras.getString("googleWaterfallPlacements")) }.getOrNull()
        ?: return emptyList()
    /**
     * Each entry is parsed in its own runCatching, so a bad entry is dropped without losing the
     * others. For example, [{"adUnitId":"a","format":"banner"},{"format":"mrec"}] yields only the
     * banner, because the second entry has no adUnitId.
     */
    return List(array.length()) { index ->
        runCatching {
            val entry = array.getJSONObject(index)
            val adUnitId = entry.getString("adUnitId")
            // "/6499/banner" starts with a slash, so it defaults to Gam, and any id without a
            // leading slash defaults to AdMob. An explicit type always wins over this default.
            val type = entry.optString("type", if (adUnitId.startsWith("/")) "Gam" else "AdMob")
            PlacementConfig(
                adUnitId = adUnitId,
                format = PlacementFormat.entries.first { it.name.equals(entry.getString("format"), true) },
                type = PlacementType.entries.first { it.name.equals(type, true) },
                bufferSize = entry.optInt("bufferSize", 1),
            )
        }.getOrNull()
    }.filterNotNull()
}

/** Bid extras: the Google ad unit a bid is served from; without it, any ready ad of the format is. */
private fun CloudXAdapterParams<*>.googleAdUnitId(): String? = serverExtras.getString("adUnitId")

/**
 * Load uses this error whenever no worker or registry exists, or none holds a ready ad of the
 * format.
 */
private fun noFill(format: PlacementFormat): CloudXError =
    CloudXErrorCode.ADAPTER_NO_FILL.toCloudXError("No prefetched Google $format ad is ready")

@Keep
object AdViewFactory : CloudXAdapterFactory<CloudXAdViewAdapterParams, CloudXAdViewAdapter> {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter = GoogleWaterfallAdViewAdapter(params)
}

@Keep
object NativeFactory :
    CloudXAdapterFactory<CloudXAdapterParams<CloudXNativeAdAdapterListener>, CloudXNativeAdAdapter> {
    override fun create(params: CloudXAdapterParams<CloudXNativeAdAdapterListener>): CloudXNativeAdAdapter =
        GoogleWaterfallNativeAdapter(params)
}

@Keep
object InterstitialFactory :
    CloudXAdapterFactory<CloudXAdapterParams<CloudXInterstitialAdapterListener>, CloudXInterstitialAdapter> {
    override fun create(params: CloudXAdapterParams<CloudXInterstitialAdapterListener>): CloudXInterstitialAdapter =
        object : CloudXInterstitialAdapter() {
            // The ad unit is read from the bid's server extras once, when the adapter is created.
            // The interstitial and app-open factories differ only in the format they pass.
            private val ad = GoogleWaterfallFullscreenAd(PlacementFormat.Interstitial, params.googleAdUnitId(), params.listener)
            override fun load(params: CloudXAdapterLoadParams) = ad.load()
            override fun show(params: CloudXAdapterShowParams) = ad.show(params.activity)
            override fun isAdReady(): Boolean = ad.isAdReady()
            override fun destroy() = ad.destroy()
        }
}

@Keep
object AppOpenFactory :
    CloudXAdapterFactory<CloudXAdapterParams<CloudXAppOpenAdapterListener>, CloudXAppOpenAdapter> {
    override fun create(params: CloudXAdapterParams<CloudXAppOpenAdapterListener>): CloudXAppOpenAdapter =
        object : CloudXAppOpenAdapter() {
            private val ad = GoogleWaterfallFullscreenAd(PlacementFormat.AppOpen, params.googleAdUnitId(), params.listener)
            override fun load(params: CloudXAdapterLoadParams) = ad.load()
            override fun show(params: CloudXAdapterShowParams) = ad.show(params.activity)
            override fun isAdReady(): Boolean = ad.isAdReady()
            override fun destroy() = ad.destroy()
        }
}

/** The reward of the ad unit goes to the user when Google says it was earned. */
@Keep
object RewardedFactory : CloudXAdapterFactory<CloudXRewardedAdapterParams, CloudXRewardedAdapter> {
    /**
     * The rewarded listener is wrapped in an interstitial listener, so the shared
     * GoogleWaterfallFullscreenAd can drive it. Every event passes through unchanged.
     */
    override fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter = object : CloudXRewardedAdapter() {
        private val listener = params.listener
        private val ad = GoogleWaterfallFullscreenAd(
            PlacementFormat.Rewarded,
            params.googleAdUnitId(),
            object : CloudXInterstitialAdapterListener {
                override fun onAdLoaded(extraInfo: Bundle?) = listener.onAdLoaded(extraInfo)
                override fun onAdDisplayed(extraInfo: Bundle?) = listener.onAdDisplayed(extraInfo)
                override fun onAdImpression(extraInfo: Bundle?) = listener.onAdImpression(extraInfo)
                override fun onAdClicked(extraInfo: Bundle?) = listener.onAdClicked(extraInfo)
                override fun onAdHidden(extraInfo: Bundle?) = listener.onAdHidden(extraInfo)
                override fun onAdError(error: CloudXError, extraInfo: Bundle?) = listener.onAdError(error, extraInfo)
            },
            onReward = { listener.onUserRewarded(params.reward) },
        )
        override fun load(params: CloudXAdapterLoadParams) = ad.load()
        override fun show(params: CloudXAdapterShowParams) = ad.show(params.activity)
        override fun isAdReady(): Boolean = ad.isAdReady()
        override fun destroy() = ad.destroy()
    }
}

/** Hands out a banner or MREC that the prefetch worker holds ready, and reports its events. */
internal class GoogleWaterfallAdViewAdapter(private val params: CloudXAdViewAdapterParams) : CloudXAdViewAdapter() {
    @Volatile
    private var listener: CloudXAdViewAdapterListener? = params.listener
    private var adView: BaseAdView? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Only the MREC size selects Mrec placements. Every other size selects Banner placements.
        val format = if (this.params.adViewSize == CloudXAdViewSize.MREC) PlacementFormat.Mrec else PlacementFormat.Banner
        // The ad counts as no fill when no worker has been set since init or when the worker holds
        // no BaseAdView of this format.
        val view = WorkerHolder.get()?.take(format, this.params.googleAdUnitId()) as? BaseAdView
        if (view == null) {
            listener?.onAdError(noFill(format))
            return
        }
        adView = view
        // Only impressions and clicks are forwarded. Google's impression callback reports both
        // displayed and impression, with displayed first.
        view.adListener = object : AdListener() {
            override fun onAdImpression() {
                listener?.onAdDisplayed()
                listener?.onAdImpression()
            }

            override fun onAdClicked() {
                listener?.onAdClicked()
            }
        }
        // The view reaches the listener before load returns. No Google request is made here.
        listener?.onAdLoaded(view)
    }

    override fun destroy() {
        // The listener is cleared before the view is destroyed, so callbacks that come in during
        // or after destroy are dropped.
        listener = null
        adView?.destroy()
        adView = null
    }
}

/** Hands out a native ad that the prefetch worker holds ready; its loader destroys it with the adapter. */
internal class GoogleWaterfallNativeAdapter(
    private val params: CloudXAdapterParams<CloudXNativeAdAdapterListener>,
) : CloudXNativeAdAdapter() {
    @Volatile
    private var listener: CloudXNativeAdAdapterListener? = params.listener
    private var nativeAd: GwNativeAd? = null

    override fun load(params: CloudXAdapterLoadParams) {
        // Anything the worker hands out that isn't a GwNativeAd is treated as no fill, like an
        // empty worker.
        val ad = WorkerHolder.get()?.take(PlacementFormat.Native, this.params.googleAdUnitId()) as? GwNativeAd
        if (ad == null) {
            listener?.onAdError(noFill(PlacementFormat.Native))
            return
        }
        nativeAd = ad
        // Both hooks read listener each time they run, so after destroy they do nothing.
        ad.onImpression = { listener?.onAdImpression() }
        ad.onClick = { listener?.onAdClicked() }
        listener?.onNativeAdLoaded(ad)
    }

    override fun destroy() {
        listener = null
        // The native ad is released through its owner, not destroyed directly.
        nativeAd?.owner?.destroy()
        nativeAd = null
    }
}

/** One full-screen ad that the preloader registry holds ready, shown once. */
internal class GoogleWaterfallFullscreenAd(
    private val format: PlacementFormat,
    private val adUnitId: String?,
    listener: CloudXInterstitialAdapterListener,
    private val onReward: () -> Unit = {},
) {
    @Volatile
    private var listener: CloudXInterstitialAdapterListener? = listener
    private var ad: Any? = null

    fun load() {
        // With no registry set, poll is never called and the result is no fill. A polled ad is
        // held here until it is shown or destroyed.
        ad = PreloaderHolder.get()?.poll(format, adUnitId)
        if (ad == null) listener?.onAdError(noFill(format)) else listener?.onAdLoaded()
    }

    // The adapter is ready only between a successful load and a show or destroy.
    fun isAdReady(): Boolean = ad != null

    fun show(activity: Activity) {
        val ad = ad
        // The field is cleared before showing, so a second show finds nothing and reports
        // ADAPTER_AD_NOT_READY.
        this.ad = null
        val callback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() { listener?.onAdDisplayed() }
            override fun onAdImpression() { listener?.onAdImpression() }
            override fun onAdClicked() { listener?.onAdClicked() }
            override fun onAdDismissedFullScreenContent() { listener?.onAdHidden() }
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                listener?.onAdError(
                    CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError("[Google] ${error.code}: ${error.message}")
                )
            }
        }
        // Each Google ad class has its own callback property and show call, so the ad's type
        // decides which to use. Null, after a show or destroy, or any other object falls to the
        // error branch.
        when (ad) {
            is InterstitialAd -> ad.run { fullScreenContentCallback = callback; show(activity) }
            is AppOpenAd -> ad.run { fullScreenContentCallback = callback; show(activity) }
            is RewardedAd -> ad.run { fullScreenContentCallback = callback; show(activity) { listener?.let { onReward() } } }
            else -> listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("No Google $format ad to show")
            )
        }
    }

    fun destroy() {
        listener = null
        // This drops the reference only. A polled Google ad is not destroyed here.
        ad = null
    }
}
