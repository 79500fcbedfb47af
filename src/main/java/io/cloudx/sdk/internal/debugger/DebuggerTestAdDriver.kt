/*
 * Drives one test ad for the debugger's ad unit screen through the public CloudX API. On the first
 * load it creates the banner or MREC view, native loader or full-screen ad, and reuses it on later
 * loads. One listener object implements every format's callbacks and the revenue callback, turning
 * each into a controller state change or a logged event. Show does nothing until a load has
 * created a full-screen ad, and destroy releases every object and detaches the view.
 */
package io.cloudx.sdk.internal.debugger

import android.app.Activity
import android.view.ViewGroup
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdView
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdLoader
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.config.Config

/**
 * Loads and shows a real ad of one ad unit through the SDK's public API, as an app would, and
 * reports each step to [controller]. Banners and MRECs render into [footer].
 */
internal class DebuggerTestAdDriver(
    private val activity: Activity,
    val unit: Config.AdUnit,
    private val footer: ViewGroup,
    private val controller: DebuggerTestAdController,
) {
    /**
     * At most one of these three is ever set for a driver, since the unit is fixed and load picks
     * a single branch from its type.
     */
    private var adView: CloudXAdView? = null
    private var fullscreenAd: CloudXFullscreenAd<*>? = null
    private var nativeLoader: CloudXNativeAdLoader? = null

    /**
     * Native fills are not put on screen here, so only the other formats count as renderable.
     */
    fun isRenderable(): Boolean = unit !is Config.AdUnit.Native

    fun isShowable(): Boolean =
        unit is Config.AdUnit.Interstitial || unit is Config.AdUnit.Rewarded || unit is Config.AdUnit.AppOpen

    /**
     * The start is reported before the ad call, so the controller's latency clock starts before
     * any callback can arrive.
     */
    fun load() {
        controller.onLoadStarted()
        when (unit) {
            is Config.AdUnit.AdView -> (adView ?: createAdView(unit).also { adView = it }).load()
            // The fill is reported; its view is the app's own layout, so it is left off the screen.
            is Config.AdUnit.Native -> (nativeLoader ?: CloudX.createNativeAdLoader(activity, unit.id).also {
                it.setListener(listener)
                it.setRevenueListener(listener)
                nativeLoader = it
            }).loadAd(CloudXNativeAdView(activity))
            else -> (fullscreenAd ?: createFullscreenAd().also { fullscreenAd = it }).load()
        }
    }

    /**
     * The activity passed here hosts the show; when no full-screen ad exists yet the call returns
     * without telling the controller.
     */
    fun show(activity: Activity) {
        val ad = fullscreenAd ?: return
        controller.onShowStarted()
        ad.show(activity)
    }

    /**
     * The view is removed from the footer before it is destroyed, and clearing the fields lets a
     * later load create fresh objects.
     */
    fun destroy() {
        adView?.let {
            footer.removeView(it)
            it.destroy()
        }
        adView = null
        fullscreenAd?.destroy()
        fullscreenAd = null
        nativeLoader?.destroy()
        nativeLoader = null
    }

    private fun createAdView(unit: Config.AdUnit.AdView): CloudXAdView {
        val view = if (unit is Config.AdUnit.AdView.MREC) {
            CloudX.createMREC(activity, unit.id)
        } else {
            CloudX.createBanner(activity, unit.id)
        }
        view.setListener(listener)
        view.setRevenueListener(listener)
        // Each load is the tester's; the view does not refresh by itself.
        view.stopAutoRefresh()
        footer.addView(view)
        return view
    }

    /**
     * Any unit that is neither Rewarded nor AppOpen becomes an interstitial; load reaches here
     * only for units that are neither AdView nor Native.
     */
    private fun createFullscreenAd(): CloudXFullscreenAd<*> = when (unit) {
        is Config.AdUnit.Rewarded -> CloudX.createRewarded(activity, unit.id).apply { setListener(listener) }
        is Config.AdUnit.AppOpen -> CloudX.createAppOpen(activity, unit.id).apply { setListener(listener) }
        else -> CloudX.createInterstitial(activity, unit.id).apply { setListener(listener) }
    }.apply { setRevenueListener(listener) }

    /**
     * Declared after the methods that use it, but set during construction, before any load can
     * run.
     */
    private val listener = object : CloudXAdViewListener, CloudXInterstitialListener, CloudXRewardedListener,
        CloudXAppOpenListener, CloudXNativeAdListener, CloudXAdRevenueListener {
        // awaitsShow is true only for full-screen formats, which wait for the tester to press
        // show.
        override fun onAdLoaded(ad: CloudXAd) = controller.onLoaded(ad, awaitsShow = isShowable())
        override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = controller.onLoadFailed(error)
        override fun onAdDisplayed(ad: CloudXAd) = controller.event("Displayed")
        override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) =
            controller.onShowEnded("Display failed: ${error.formattedMessage}")
        override fun onAdClicked(ad: CloudXAd) = controller.event("Clicked")
        override fun onAdHidden(ad: CloudXAd) = controller.onShowEnded("Hidden")
        override fun onAdExpanded(ad: CloudXAd) = controller.event("Expanded")
        override fun onAdCollapsed(ad: CloudXAd) = controller.event("Collapsed")
        override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) =
            controller.event("Rewarded ${reward.amount} ${reward.label}")
        override fun onAdRevenuePaid(ad: CloudXAd) = controller.event("Revenue paid: ${ad.revenue} USD")
    }
}
