/*
 * Declares the public contracts the app codes against for each ad format: listener interfaces that
 * build on one shared set of callbacks, and the ad objects that take them. Banner and MREC views
 * take a CloudXAdViewListener, which adds expand and collapse callbacks. Full-screen ads are
 * generic over their listener type, so each format binds its own, and only rewarded adds a reward
 * callback. Revenue goes through a separate listener that each ad object accepts on its own
 * setter.
 */
package io.cloudx.sdk

import android.app.Activity
import android.content.Context
import android.widget.FrameLayout

/** Callbacks that every ad format shares. */
interface CloudXAdListener {
    fun onAdLoaded(ad: CloudXAd)
    /**
     * The one callback here that gets an ad unit id instead of a CloudXAd.
     */
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdDisplayed(ad: CloudXAd)
    fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError)
    fun onAdClicked(ad: CloudXAd)
    fun onAdHidden(ad: CloudXAd)
}

interface CloudXAdViewListener : CloudXAdListener {
    fun onAdExpanded(ad: CloudXAd)
    fun onAdCollapsed(ad: CloudXAd)
}

interface CloudXInterstitialListener : CloudXAdListener

interface CloudXAppOpenListener : CloudXAdListener

interface CloudXRewardedListener : CloudXAdListener {
    fun onUserRewarded(ad: CloudXAd, reward: CloudXReward)
}

interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(ad: CloudXAd)
}

/** A banner or MREC view that loads, shows and refreshes the ads of one ad unit. */
abstract class CloudXAdView(context: Context) : FrameLayout(context), CloudXDestroyable {
    abstract fun setListener(listener: CloudXAdViewListener?)
    abstract fun setRevenueListener(listener: CloudXAdRevenueListener?)
    abstract fun setPlacement(placement: String?)
    abstract fun setCustomData(customData: String?)
    abstract fun setExtraParameter(key: String, value: Any?)
    abstract fun load()
    abstract fun startAutoRefresh()
    abstract fun stopAutoRefresh()
}

/** A full-screen ad of one ad unit: load it, then show it while it is ready. */
interface CloudXFullscreenAd<L : CloudXAdListener> : CloudXDestroyable {
    fun setListener(listener: L?)
    fun setRevenueListener(listener: CloudXAdRevenueListener?)
    fun setExtraParameter(key: String, value: Any?)
    fun load()
    fun isAdReady(): Boolean
    /**
     * These are Kotlin defaults only; with no JvmOverloads, Java callers pass all three arguments.
     */
    fun show(activity: Activity, placement: String? = null, customData: String? = null)
}

interface CloudXInterstitialAd : CloudXFullscreenAd<CloudXInterstitialListener>

interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>

interface CloudXAppOpenAd : CloudXFullscreenAd<CloudXAppOpenListener>
