/*
 * The interstitial wrapper contract narrows the event stream to InterstitialWrapperEvent and
 * translates those events into the shared FullscreenAdEvent. InterstitialManager plugs that
 * translation into FullscreenAdManager, which loads, shows and parks unshown fills.
 * CXInterstitialAd is the public ad that asks the factories for this manager. App-open wrappers
 * extend this contract, so they share the same event set and translation.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.CXFullscreenAd
import io.cloudx.sdk.internal.ads.coordinator.AdUnitLiveSettings
import io.cloudx.sdk.internal.ads.coordinator.BroadcastFillSourceNotifier
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdWrapper
import kotlinx.coroutines.flow.SharedFlow

internal interface InterstitialWrapper : FullscreenAdWrapper {
    /**
     * Narrowing to a SharedFlow of interstitial events gives every interstitial and app-open
     * wrapper a typed stream that toFullscreenAdEvent can translate.
     */
    override val event: SharedFlow<InterstitialWrapperEvent>
}

internal sealed class InterstitialWrapperEvent {
    abstract val ad: CloudXAd

    /**
     * Load has no fullscreen counterpart. FullscreenAdManager learns that a load succeeded from
     * the AdLoader result instead.
     */
    data class Load(override val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Error(override val ad: CloudXAd, val error: CloudXError) : InterstitialWrapperEvent()
    data class Show(override val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Click(override val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Hide(override val ad: CloudXAd) : InterstitialWrapperEvent()
    data class Impression(override val ad: CloudXAd) : InterstitialWrapperEvent()
    data class RevenuePaid(override val ad: CloudXAd) : InterstitialWrapperEvent()

    /** As [io.cloudx.sdk.internal.ads.fullscreen.showAd] handles it; null for a load event. */
    fun toFullscreenAdEvent(): FullscreenAdEvent? = when (this) {
        is Load -> null
        is Error -> FullscreenAdEvent.Error(ad, error)
        is Show -> FullscreenAdEvent.Show(ad)
        is Click -> FullscreenAdEvent.Click(ad)
        is Hide -> FullscreenAdEvent.Hide(ad)
        is Impression -> FullscreenAdEvent.Impression(ad)
        is RevenuePaid -> FullscreenAdEvent.RevenuePaid(ad)
    }
}

/**
 * The mapping is identical to AppOpenManager's. The notifier receives each load's fill source:
 * "auction" for a fresh load, and the parked fill's origin for an adopted one.
 */
internal class InterstitialManager(
    adUnitId: String,
    adLoader: AdLoader<InterstitialWrapper>,
    liveSettings: () -> AdUnitLiveSettings,
    notifyLoadFillSourceObservers: BroadcastFillSourceNotifier,
) : FullscreenAdManager<CloudXInterstitialListener, InterstitialWrapper>(
    adUnitId, AdType.Interstitial, adLoader, liveSettings, notifyLoadFillSourceObservers,
), CloudXInterstitialAd {
    /**
     * Events of another type, and Load, map to null. tryHandleCurrentEvent also yields null once
     * the manager is destroyed, without calling this.
     */
    override fun mapEvent(raw: Any): FullscreenAdEvent? = (raw as? InterstitialWrapperEvent)?.toFullscreenAdEvent()
}

/** The app's interstitial: its manager is built once the SDK is initialized. */
internal class CXInterstitialAd(context: android.content.Context, adUnitId: String) :
    CXFullscreenAd<CloudXInterstitialListener>(context, adUnitId, AdType.Interstitial), CloudXInterstitialAd {
    /**
     * The extras supplier is handed over as a function, so each call returns the extras as they
     * are at that moment.
     */
    override fun createManager(factories: io.cloudx.sdk.internal.ads.AdManagerFactories, extras: () -> Map<String, Any>) =
        factories.interstitialManager(adUnitId, extras)
}
