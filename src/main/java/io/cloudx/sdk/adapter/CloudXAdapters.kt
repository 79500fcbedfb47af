package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXReward

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterErrorListener {
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterLoadParams {
    /** False when the SDK no longer wants this load; the adapter then makes no network request. */
    fun tryStartNetworkRequest(): Boolean
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterShowParams {
    val activity: Activity
}

/** A banner slot's size in dp. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
data class CloudXAdViewSize(val w: Int, val h: Int) {
    companion object {
        @JvmField val standard = CloudXAdViewSize(320, 50)
        @JvmField val MREC = CloudXAdViewSize(300, 250)
    }
}

/** What an adapter is made from: the bid's ad unit, markup and extras, and the listener to report to. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterParams<L : CloudXAdapterErrorListener> {
    val context: Context
    val adUnitId: String
    val adm: String
    val serverExtras: Bundle
    val localExtras: Map<String, Any?>
    val listener: L
    val logger: CloudXLogger
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewAdapterParams : CloudXAdapterParams<CloudXAdViewAdapterListener> {
    val adViewSize: CloudXAdViewSize
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXRewardedAdapterParams : CloudXAdapterParams<CloudXRewardedAdapterListener> {
    val reward: CloudXReward
}

/**
 * Makes one network's adapters of one format. The SDK finds them as objects in the adapter's
 * package: `AdViewFactory`, `InterstitialFactory`, `RewardedFactory`, `NativeFactory`, `AppOpenFactory`.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
fun interface CloudXAdapterFactory<P, A> {
    fun create(params: P): A
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdViewAdapter {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun destroy()

    /** Called when the loaded view is placed in the ad view container. */
    open fun onAttachedToAdViewContainer() {}
}

/** Implemented by banner adapters that want to know when their view becomes visible in its container. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewForegroundListener {
    fun onVisibleInAdViewContainer()
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdViewAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(cloudXAd: View, creativeExtras: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdCollapsed(extraInfo: Bundle? = null)
    fun onAdExpanded(extraInfo: Bundle? = null)
}

/** A full-screen adapter: load, then show while [isAdReady]. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXFullscreenAdapter {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun show(params: CloudXAdapterShowParams)
    abstract fun isAdReady(): Boolean
    abstract fun destroy()
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXInterstitialAdapter : CloudXFullscreenAdapter()

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXRewardedAdapter : CloudXFullscreenAdapter()

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAppOpenAdapter : CloudXFullscreenAdapter()

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXInterstitialAdapterListener : CloudXAdapterErrorListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAppOpenAdapterListener : CloudXInterstitialAdapterListener

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXNativeAdAdapter {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun destroy()
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXNativeAdAdapterListener : CloudXAdapterErrorListener {
    fun onNativeAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdClosed(extraInfo: Bundle? = null)
    fun onAdExpired(extraInfo: Bundle? = null)
}
