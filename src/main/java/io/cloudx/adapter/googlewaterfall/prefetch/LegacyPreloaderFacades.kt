/*
 * Builds one GmaPreloaderFacade for each GMA full-screen preloader (rewarded, interstitial, app
 * open) by passing LegacyPreloaderFacade five top-level function references that forward directly
 * to that preloader's static start, isAdAvailable, pollAd, destroy and destroyAll. Each factory
 * call creates a new facade object, but all facades of one format call the same static preloader
 * by ad unit ID. The wrappers add no logic; they only fit each format's calls to shared function
 * types.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.appopen.AppOpenAdPreloader
import com.google.android.gms.ads.interstitial.InterstitialAdPreloader
import com.google.android.gms.ads.preload.PreloadCallbackV2
import com.google.android.gms.ads.preload.PreloadConfiguration
import com.google.android.gms.ads.rewarded.RewardedAdPreloader
import io.cloudx.adapter.googlecommon.GmaPreloaderFacade

/** Facade backed by `com.google.android.gms.ads.rewarded.RewardedAdPreloader`. */
internal fun rewardedPreloaderFacade(): GmaPreloaderFacade =
    LegacyPreloaderFacade(
        ::rewardedStart,
        ::rewardedIsAvailable,
        ::rewardedPoll,
        ::rewardedDestroy,
        ::rewardedDestroyAll,
    )

/**
 * The result is forwarded unchanged. Start is the first of five positional constructor arguments,
 * so each factory must pass them in the order start, availability, poll, destroy, destroy-all.
 */
private fun rewardedStart(adUnitId: String, configuration: PreloadConfiguration, callback: PreloadCallbackV2): Boolean =
    RewardedAdPreloader.start(adUnitId, configuration, callback)

/**
 * This has the same (String) -> Boolean shape as the destroy wrapper, so swapping the two
 * references in a factory call would still compile.
 */
private fun rewardedIsAvailable(adUnitId: String): Boolean = RewardedAdPreloader.isAdAvailable(adUnitId)

/**
 * The polled ad is returned as Any? so the three formats share one poll type. Whatever pollAd
 * returns, including null, passes through as is.
 */
private fun rewardedPoll(adUnitId: String): Any? = RewardedAdPreloader.pollAd(adUnitId)

private fun rewardedDestroy(adUnitId: String): Boolean = RewardedAdPreloader.destroy(adUnitId)

/**
 * This takes no ad unit ID, so it acts on every unit of this format, including units started
 * through another facade instance.
 */
private fun rewardedDestroyAll() = RewardedAdPreloader.destroyAll()

/** Facade backed by `com.google.android.gms.ads.interstitial.InterstitialAdPreloader`. */
internal fun interstitialPreloaderFacade(): GmaPreloaderFacade =
    LegacyPreloaderFacade(
        ::interstitialStart,
        ::interstitialIsAvailable,
        ::interstitialPoll,
        ::interstitialDestroy,
        ::interstitialDestroyAll,
    )

/**
 * This follows the same forwarding pattern as the rewarded wrappers, but calls the interstitial
 * preloader.
 */
private fun interstitialStart(adUnitId: String, configuration: PreloadConfiguration, callback: PreloadCallbackV2): Boolean =
    InterstitialAdPreloader.start(adUnitId, configuration, callback)

private fun interstitialIsAvailable(adUnitId: String): Boolean = InterstitialAdPreloader.isAdAvailable(adUnitId)

private fun interstitialPoll(adUnitId: String): Any? = InterstitialAdPreloader.pollAd(adUnitId)

private fun interstitialDestroy(adUnitId: String): Boolean = InterstitialAdPreloader.destroy(adUnitId)

private fun interstitialDestroyAll() = InterstitialAdPreloader.destroyAll()

/** Facade backed by `com.google.android.gms.ads.appopen.AppOpenAdPreloader`. */
internal fun appOpenPreloaderFacade(): GmaPreloaderFacade =
    LegacyPreloaderFacade(
        ::appOpenStart,
        ::appOpenIsAvailable,
        ::appOpenPoll,
        ::appOpenDestroy,
        ::appOpenDestroyAll,
    )

/**
 * This follows the same forwarding pattern again, but calls the app open preloader.
 */
private fun appOpenStart(adUnitId: String, configuration: PreloadConfiguration, callback: PreloadCallbackV2): Boolean =
    AppOpenAdPreloader.start(adUnitId, configuration, callback)

private fun appOpenIsAvailable(adUnitId: String): Boolean = AppOpenAdPreloader.isAdAvailable(adUnitId)

private fun appOpenPoll(adUnitId: String): Any? = AppOpenAdPreloader.pollAd(adUnitId)

private fun appOpenDestroy(adUnitId: String): Boolean = AppOpenAdPreloader.destroy(adUnitId)

private fun appOpenDestroyAll() = AppOpenAdPreloader.destroyAll()
