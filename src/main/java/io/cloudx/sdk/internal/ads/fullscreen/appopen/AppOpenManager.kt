/*
 * App-open ads reuse the interstitial machinery in both directions. AppOpenAdapterWrapper hands
 * all wrapper behaviour to an InterstitialAdapterWrapper. It gives that wrapper an adapter factory
 * that builds the app-open adapter with the interstitial listener presented as an app-open
 * listener, then wraps the adapter in AppOpenAsInterstitialAdapter.
 * InterstitialBackedAppOpenAdapter does the reverse and presents an interstitial adapter as an
 * app-open one. FailedInterstitialAdapter takes the place of an adapter that could not be built
 * and reports its cause. AppOpenManager maps wrapper events exactly as the interstitial manager
 * does, and CXAppOpenAd gets it from the factories.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.CXFullscreenAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdFreshness
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialAdapterWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapper
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialWrapperEvent
import io.cloudx.sdk.internal.ads.AdLifecycleTracker

/** An app-open ad's wrapper: the interstitial wrapper's events and rules. */
internal interface AppOpenWrapper : InterstitialWrapper

/** Loads and shows an app-open adapter as the interstitial wrapper does; [isMegaBid] fills may be transferred. */
internal class AppOpenAdapterWrapper(
    ad: CloudXAd,
    adLifecycleTracker: AdLifecycleTracker,
    bidPayload: String,
    isMegaBid: Boolean,
    freshness: FullscreenAdFreshness,
    createAdapter: (CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter,
) : AppOpenWrapper, InterstitialWrapper by InterstitialAdapterWrapper(
    ad = ad,
    adLifecycleTracker = adLifecycleTracker,
    bidPayload = bidPayload,
    transferable = isMegaBid,
    freshness = freshness,
    createInterstitialAdapter = { listener -> AppOpenAsInterstitialAdapter(createAdapter(listener.asAppOpenAdapterListener())) },
)

/**
 * The listener is reused as is when it already implements the app-open interface. Otherwise an
 * anonymous object implements CloudXAppOpenAdapterListener and forwards every interstitial
 * callback to this listener by delegation, adding nothing of its own.
 */
private fun CloudXInterstitialAdapterListener.asAppOpenAdapterListener(): CloudXAppOpenAdapterListener =
    this as? CloudXAppOpenAdapterListener ?: object : CloudXAppOpenAdapterListener, CloudXInterstitialAdapterListener by this {}

/** The app-open listener is an interstitial listener already. */
internal fun CloudXAppOpenAdapterListener.asInterstitialAdapterListener(): CloudXInterstitialAdapterListener = this

/**
 * Every member forwards unchanged to the app-open adapter, so the interstitial wrapper can drive
 * it as if it were an interstitial adapter.
 */
private class AppOpenAsInterstitialAdapter(private val adapter: CloudXAppOpenAdapter) : CloudXInterstitialAdapter() {
    /**
     * These are getters, so each read asks the wrapped adapter again rather than keeping a value
     * taken at construction.
     */
    override val loadThreadRequirement get() = adapter.loadThreadRequirement
    override val showThreadRequirement get() = adapter.showThreadRequirement
    override fun load(params: CloudXAdapterLoadParams) = adapter.load(params)
    override fun show(params: CloudXAdapterShowParams) = adapter.show(params)
    override fun isAdReady() = adapter.isAdReady()
    override fun destroy() = adapter.destroy()
}

/** An app-open ad shown through an interstitial adapter, for networks without app-open ads and for CloudX creatives. */
internal class InterstitialBackedAppOpenAdapter(private val adapter: CloudXInterstitialAdapter) : CloudXAppOpenAdapter() {
    /**
     * This is the mirror of AppOpenAsInterstitialAdapter: each member, thread requirements
     * included, forwards on every call to the interstitial adapter.
     */
    override val loadThreadRequirement get() = adapter.loadThreadRequirement
    override val showThreadRequirement get() = adapter.showThreadRequirement
    override fun load(params: CloudXAdapterLoadParams) = adapter.load(params)
    override fun show(params: CloudXAdapterShowParams) = adapter.show(params)
    override fun isAdReady() = adapter.isAdReady()
    override fun destroy() = adapter.destroy()
}

/** An adapter that can't be had: its load fails with [cause]. */
internal class FailedInterstitialAdapter(
    private val listener: CloudXInterstitialAdapterListener,
    private val cause: CloudXError,
) : CloudXInterstitialAdapter() {
    /**
     * Load and show both report the stored cause through the listener within the call itself. No
     * ad ever loads, so isAdReady is always false and destroy has nothing to release.
     */
    override fun load(params: CloudXAdapterLoadParams) = listener.onAdError(cause)
    override fun show(params: CloudXAdapterShowParams) = listener.onAdError(cause)
    override fun isAdReady() = false
    override fun destroy() = Unit
}

/**
 * Loading, parking of unshown fills and showing all come from FullscreenAdManager under
 * AdType.AppOpen. Note that the live-settings supplier is passed before the notifier in the
 * superclass call, although the constructor takes them in the other order.
 */
internal class AppOpenManager(
    adUnitId: String,
    adLoader: AdLoader<AppOpenWrapper>,
    broadcastFillSourceNotifier: BroadcastFillSourceNotifier,
    liveAdUnitSettings: () -> AdUnitLiveSettings,
) : FullscreenAdManager<CloudXAppOpenListener, AppOpenWrapper>(
    adUnitId, AdType.AppOpen, adLoader, liveAdUnitSettings, broadcastFillSourceNotifier,
), CloudXAppOpenAd {
    /**
     * Wrapper events are interstitial events. Load, and anything that is not an
     * InterstitialWrapperEvent, maps to null and is ignored.
     */
    override fun mapEvent(raw: Any): FullscreenAdEvent? = (raw as? InterstitialWrapperEvent)?.toFullscreenAdEvent()
}

/**
 * The public app-open ad. The extras are passed as a supplier, so the manager reads the current
 * map each time it calls it.
 */
internal class CXAppOpenAd(context: android.content.Context, adUnitId: String) :
    CXFullscreenAd<CloudXAppOpenListener>(context, adUnitId, AdType.AppOpen), CloudXAppOpenAd {
    override fun createManager(factories: io.cloudx.sdk.internal.ads.AdManagerFactories, extras: () -> Map<String, Any>) =
        factories.appOpenManager(adUnitId, extras)
}
