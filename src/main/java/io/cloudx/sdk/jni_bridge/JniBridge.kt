/*
 * Exposes the CloudX SDK to native callers as static methods on a single object. Most entry points
 * log the request, then launch a coroutine on the main dispatcher that forwards to CloudX or to
 * one of two JniAdViewManager instances (banners and MRECs). Interstitial, rewarded and app-open
 * ads are tracked as one ad per ad unit ID in synchronized maps. Extra parameters set before such
 * an ad exists are buffered in per-unit pending maps and replayed when the ad is created. The
 * version, initialization, debugger, readiness and revenue calls run synchronously on the caller's
 * thread, so they can run before earlier launched work has finished.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.jni_bridge.internal.ArbiterBidJsonParser
import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson
import io.cloudx.sdk.jni_bridge.internal.JniAdViewManager
import io.cloudx.sdk.jni_bridge.internal.RevenueDataJsonParser

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Keep
object JniBridge {

    /**
     * Runs synchronously on the caller's thread; no coroutine is involved.
     */
    @JvmStatic
    fun getVersion(): String = CloudX.getVersion()

    @JvmStatic
    fun initialize(
        context: Context,
        appKey: String,
        pluginVersion: String?,
        listener: CloudXInitializationListener,
    ) {
        // Initialization is launched on the main thread and returns at once; success or failure
        // reaches the caller only through the listener, not through a return value.
        scope.launch {
            logger.i("initialize(appKey=$appKey, pluginVersion=$pluginVersion)")
            val builder = CloudXInitializationConfiguration.builder(appKey)
            // The plugin version goes into the configuration only when the caller supplied one; a
            // null leaves the builder's default in place.
            pluginVersion?.let { builder.setPluginVersion(it) }
            CloudX.initialize(context, builder.build(), listener)
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = CloudX.isInitialized()

    /**
     * Matching ignores letter case, so a name that differs from an enum entry only in case selects
     * that entry.
     */
    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        scope.launch {
            logger.i("setMinLogLevel(logLevelName=$logLevelName)")
            val logLevel = CloudXLogLevel.entries.firstOrNull {
                it.name.equals(logLevelName, ignoreCase = true)
            }
            // An unknown name logs an error and leaves the current minimum level unchanged; no
            // error reaches the caller.
            if (logLevel == null) {
                logger.e("setMinLogLevel: Invalid log level name: $logLevelName")
                return@launch
            }
            CloudX.setMinLogLevel(logLevel)
        }
    }

    /**
     * Runs synchronously and returns the SDK's own answer, so the caller gets the result directly
     * instead of through a launched coroutine.
     */
    @JvmStatic
    fun showMediationDebugger(context: Context): Boolean {
        return CloudX.showMediationDebugger(context)
    }

    // =========================================================
    // Privacy APIs (do-not-sell / user consent)
    // States:
    //   -1 = nil/unset
    //    0 = false
    //    1 = true
    // =========================================================
    @JvmStatic
    fun setDoNotSellState(state: Int) {
        scope.launch {
            // The integer state is mapped first, so 0 becomes false and 1 becomes true, while -1
            // or any out-of-range value such as 2 reaches the SDK as null.
            val value = toPrivacyFlag("setDoNotSellState", state)
            logger.i("setDoNotSell(doNotSell=$value)")
            CloudX.setDoNotSell(value)
        }
    }

    @JvmStatic
    fun setHasUserConsentState(state: Int) {
        scope.launch {
            // Uses the same mapping as the do-not-sell setter; an invalid state such as 7 logs an
            // error and is forwarded as null.
            val value = toPrivacyFlag("setHasUserConsentState", state)
            logger.i("setHasUserConsent(hasUserConsent=$value)")
            CloudX.setHasUserConsent(value)
        }
    }

    // =========================================================
    // Arbiter
    // =========================================================
    @JvmStatic
    fun arbiter(
        bidsJson: String,
        listener: CloudXArbiterListener,
    ) {
        // The listener always hears back exactly once from this method's own paths: directly with
        // the NONE result, or through the SDK.
        scope.launch {
            logger.i("arbiter(bidsJson=$bidsJson)")
            val bids = ArbiterBidJsonParser.parse(bidsJson)
            // An empty parsed list means there is nothing to arbitrate, so the SDK is skipped and
            // the placeholder NONE result is reported straight away.
            if (bids.isEmpty()) {
                logger.w("arbiter: no valid bids; returning NONE without SDK call")
                listener.onCompleted(NONE_ARBITER_RESULT)
                return@launch
            }
            // runCatching catches only exceptions thrown while CloudX.arbiter is being called;
            // results produced later still arrive through the listener that was passed in.
            runCatching {
                CloudX.arbiter(
                    configuration = CloudXArbiterConfiguration.builder(bids).build(),
                    listener = listener,
                )
            }.onFailure { error ->
                logger.e("arbiter: SDK call failed: ${error.message}")
                // Still notify the listener so the caller always gets a result.
                listener.onCompleted(NONE_ARBITER_RESULT)
            }
        }
    }

    // =========================================================
    // Banner APIs
    // =========================================================
    @JvmStatic
    fun createHorizontalBanner(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // Banner creation is delegated to the banner manager, which interprets the position
        // string; this method only schedules the call on the main thread.
        scope.launch {
            logger.i("createHorizontalBanner(adUnitId=$adUnitId, position=$position)")
            bannerManager.createHorizontalAdView(
                activity = activity,
                adUnitId = adUnitId,
                position = position,
                listener = listener,
                revenueListener = revenueListener,
            )
        }
    }

    @JvmStatic
    fun createVerticalBanner(
        activity: Activity,
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // Uses the same banner manager as horizontal banners, so both kinds share one set of ad
        // unit entries there.
        scope.launch {
            logger.i("createVerticalBanner(adUnitId=$adUnitId, verticalPosition=$verticalPosition)")
            bannerManager.createVerticalAdView(
                activity = activity,
                adUnitId = adUnitId,
                verticalPosition = verticalPosition,
                listener = listener,
                revenueListener = revenueListener,
            )
        }
    }

    @JvmStatic
    fun createMrec(
        activity: Activity,
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // MRECs go through the horizontal creation path, but on the MREC manager, which was built
        // with isMrec = true.
        scope.launch {
            logger.i("createMrec(adUnitId=$adUnitId, position=$position)")
            mrecManager.createHorizontalAdView(
                activity = activity,
                adUnitId = adUnitId,
                position = position,
                listener = listener,
                revenueListener = revenueListener,
            )
        }
    }

    @JvmStatic
    fun loadBanner(adUnitId: String) {
        scope.launch {
            logger.i("loadBanner(adUnitId=$adUnitId)")
            // Like every banner call below, this only forwards the ad unit ID; what happens for a
            // unit that was never created is up to the manager.
            bannerManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun showBanner(adUnitId: String) {
        scope.launch {
            logger.i("showBanner(adUnitId=$adUnitId)")
            bannerManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideBanner(adUnitId: String) {
        scope.launch {
            logger.i("hideBanner(adUnitId=$adUnitId)")
            bannerManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        scope.launch {
            logger.i("destroyBanner(adUnitId=$adUnitId)")
            // Destroying goes only through the manager, because banners are not tracked in this
            // object's maps.
            bannerManager.destroy(adUnitId)
        }
    }

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startBannerAutoRefresh(adUnitId=$adUnitId)")
            // Auto-refresh start and stop are forwarded per ad unit; the manager decides whether
            // they apply to a banner that is not yet loaded.
            bannerManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopBannerAutoRefresh(adUnitId=$adUnitId)")
            bannerManager.stopAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setBannerExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Banner extra parameters are not buffered here; the shared helper decodes the JSON
            // and passes the result on to the manager immediately.
            applyExtraParameterJson(
                tag = "setBannerExtraParameterJson",
                key = key,
                json = json,
            ) { value ->
                bannerManager.setExtraParameter(adUnitId, key, value)
            }
        }
    }

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setBannerCustomData(adUnitId=$adUnitId, customData=$customData)")
            // Custom data and placement may be null and are passed on unchanged, so clearing them
            // is left to the manager.
            bannerManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setBannerPlacement(adUnitId=$adUnitId, placement=$placement)")
            bannerManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        scope.launch {
            logger.i("setMrecCustomData(adUnitId=$adUnitId, customData=$customData)")
            mrecManager.setCustomData(adUnitId, customData)
        }
    }

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        scope.launch {
            logger.i("setMrecPlacement(adUnitId=$adUnitId, placement=$placement)")
            mrecManager.setPlacement(adUnitId, placement)
        }
    }

    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setMrecExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Same decode-and-forward path as the banner version, but aimed at the MREC manager.
            applyExtraParameterJson(
                tag = "setMrecExtraParameterJson",
                key = key,
                json = json,
            ) { value ->
                mrecManager.setExtraParameter(adUnitId, key, value)
            }
        }
    }

    @JvmStatic
    fun loadMrec(adUnitId: String) {
        scope.launch {
            logger.i("loadMrec(adUnitId=$adUnitId)")
            // MREC lifecycle calls mirror the banner ones and differ only in which manager
            // receives them.
            mrecManager.load(adUnitId)
        }
    }

    @JvmStatic
    fun showMrec(adUnitId: String) {
        scope.launch {
            logger.i("showMrec(adUnitId=$adUnitId)")
            mrecManager.show(adUnitId)
        }
    }

    @JvmStatic
    fun hideMrec(adUnitId: String) {
        scope.launch {
            logger.i("hideMrec(adUnitId=$adUnitId)")
            mrecManager.hide(adUnitId)
        }
    }

    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        scope.launch {
            logger.i("destroyMrec(adUnitId=$adUnitId)")
            mrecManager.destroy(adUnitId)
        }
    }

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("startMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.startAutoRefresh(adUnitId)
        }
    }

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        scope.launch {
            logger.i("stopMrecAutoRefresh(adUnitId=$adUnitId)")
            mrecManager.stopAutoRefresh(adUnitId)
        }
    }

    // =========================================================
    // Interstitial APIs
    // =========================================================
    @JvmStatic
    fun loadInterstitial(
        context: Context,
        adUnitId: String,
        listener: CloudXInterstitialListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // Because this runs on the main thread, the lookup and the create-and-store step cannot
        // interleave with other launched bridge work, so each ad unit gets one ad.
        scope.launch {
            logger.i("loadInterstitial(adUnitId=$adUnitId)")
            // An ad that already exists for the unit is reused; only the first load for a unit
            // creates one and applies any buffered extra parameters.
            val ad = interstitials[adUnitId] ?: createAndStoreInterstitial(context, adUnitId)
            // The listeners are replaced on every load, so events go to whichever listeners the
            // most recent load passed in.
            ad.setListener(listener)
            ad.setRevenueListener(revenueListener)
            ad.load()
        }
    }

    @JvmStatic
    fun showInterstitial(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showInterstitial(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            val ad = interstitials[adUnitId]
            // Without a tracked ad the request is dropped with a warning, and no listener is
            // notified.
            if (ad == null) {
                logger.w("showInterstitial failed: no tracked interstitial exists for adUnitId=$adUnitId. Ensure loadInterstitial completes successfully before calling showInterstitial.")
                return@launch
            }
            ad.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        scope.launch {
            logger.i("destroyInterstitial(adUnitId=$adUnitId)")
            // Pending parameters are cleared first, so values buffered for this unit cannot be
            // applied to an ad created later for the same ID.
            pendingInterstitialExtraParameters.remove(adUnitId)
            val ad = interstitials.remove(adUnitId)
            if (ad == null) {
                logger.w("destroyInterstitial called but no tracked interstitial exists for adUnitId: $adUnitId")
                return@launch
            }
            ad.destroy()
        }
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean {
        // Runs on the caller's thread, reading a map that the main thread writes; right after
        // loadInterstitial it can return false because the queued load has not created the ad yet.
        logger.i("isInterstitialReady(adUnitId=$adUnitId)")
        val ad = interstitials[adUnitId]
        if (ad == null) {
            logger.w("isInterstitialReady called but no tracked interstitial exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady()
    }

    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setInterstitialExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // A null JSON means remove the key: it is cleared on the tracked ad, or from the
            // pending map when the ad lookup yields null.
            if (json == null) {
                interstitials[adUnitId]?.setExtraParameter(key, null)
                    ?: pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                // Pruning empty inner maps keeps the rule that a pending entry exists only while
                // it holds at least one parameter.
                if (pendingInterstitialExtraParameters[adUnitId]?.isEmpty() == true) {
                    pendingInterstitialExtraParameters.remove(adUnitId)
                }
                return@launch
            }
            // Malformed JSON changes nothing and is only logged; a decoded value goes to the
            // tracked ad if there is one, otherwise into the pending map.
            when (val result = ExtraParameterJson.decode(json)) {
                ExtraParameterJson.Result.Invalid -> logger.w("setInterstitialExtraParameterJson: ignoring malformed JSON for key=$key")
                is ExtraParameterJson.Result.Value ->
                    interstitials[adUnitId]?.setExtraParameter(key, result.value)
                        ?: run {
                            // For example, setting key "k" for unit "u1" before any load stores
                            // pending["u1"]["k"]; the next loadInterstitial for "u1" applies it to
                            // the new ad and drops the entry.
                            if (result.value != null) {
                                pendingInterstitialExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = result.value
                            } else {
                                // A decoded null value that arrives before the ad exists removes
                                // an earlier buffered value instead of storing a null.
                                pendingInterstitialExtraParameters[adUnitId]?.remove(key)
                                if (pendingInterstitialExtraParameters[adUnitId]?.isEmpty() == true) {
                                    pendingInterstitialExtraParameters.remove(adUnitId)
                                }
                            }
                        }
            }
        }
    }

    // =========================================================
    // Rewarded APIs
    // =========================================================
    @JvmStatic
    fun loadRewarded(
        context: Context,
        adUnitId: String,
        listener: CloudXRewardedListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // Mirrors the interstitial load: reuse the ad or create it once, replace its listeners,
        // then load.
        scope.launch {
            logger.i("loadRewarded(adUnitId=$adUnitId)")
            val ad = rewardedAds[adUnitId] ?: createAndStoreRewarded(context, adUnitId)
            ad.setListener(listener)
            ad.setRevenueListener(revenueListener)
            ad.load()
        }
    }

    @JvmStatic
    fun showRewarded(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showRewarded(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // A missing rewarded ad is logged and ignored, just like the interstitial show path.
            val ad = rewardedAds[adUnitId]
            if (ad == null) {
                logger.w("showRewarded failed: no tracked rewarded ad exists for adUnitId=$adUnitId. Ensure loadRewarded completes successfully before calling showRewarded.")
                return@launch
            }
            ad.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        scope.launch {
            logger.i("destroyRewarded(adUnitId=$adUnitId)")
            // Clearing pending parameters before removing the ad keeps stale buffered values off
            // any ad created later for this unit.
            pendingRewardedExtraParameters.remove(adUnitId)
            val ad = rewardedAds.remove(adUnitId)
            if (ad == null) {
                logger.w("destroyRewarded called but no tracked rewarded ad exists for adUnitId: $adUnitId")
                return@launch
            }
            ad.destroy()
        }
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean {
        // Synchronous read of the rewarded map; false covers both an untracked unit and an ad that
        // is not ready.
        logger.i("isRewardedReady(adUnitId=$adUnitId)")
        val ad = rewardedAds[adUnitId]
        if (ad == null) {
            logger.w("isRewardedReady called but no tracked rewarded ad exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady()
    }

    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setRewardedExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // The rewarded handling of null JSON, decoded nulls and buffering follows the
            // interstitial rules exactly, applied to the rewarded maps.
            if (json == null) {
                rewardedAds[adUnitId]?.setExtraParameter(key, null)
                    ?: pendingRewardedExtraParameters[adUnitId]?.remove(key)
                if (pendingRewardedExtraParameters[adUnitId]?.isEmpty() == true) {
                    pendingRewardedExtraParameters.remove(adUnitId)
                }
                return@launch
            }
            when (val result = ExtraParameterJson.decode(json)) {
                ExtraParameterJson.Result.Invalid -> logger.w("setRewardedExtraParameterJson: ignoring malformed JSON for key=$key")
                is ExtraParameterJson.Result.Value ->
                    rewardedAds[adUnitId]?.setExtraParameter(key, result.value)
                        ?: run {
                            if (result.value != null) {
                                // The buffered value is replayed by createAndStoreRewarded on the
                                // first load for this unit.
                                pendingRewardedExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = result.value
                            } else {
                                pendingRewardedExtraParameters[adUnitId]?.remove(key)
                                if (pendingRewardedExtraParameters[adUnitId]?.isEmpty() == true) {
                                    pendingRewardedExtraParameters.remove(adUnitId)
                                }
                            }
                        }
            }
        }
    }

    // =========================================================
    // AppOpen APIs
    // =========================================================
    @JvmStatic
    fun loadAppOpen(
        context: Context,
        adUnitId: String,
        listener: CloudXAppOpenListener,
        revenueListener: CloudXAdRevenueListener,
    ) {
        // App-open loading follows the same reuse-or-create-once flow as the other full-screen
        // formats.
        scope.launch {
            logger.i("loadAppOpen(adUnitId=$adUnitId)")
            val ad = appOpens[adUnitId] ?: createAndStoreAppOpen(context, adUnitId)
            ad.setListener(listener)
            ad.setRevenueListener(revenueListener)
            ad.load()
        }
    }

    @JvmStatic
    fun showAppOpen(activity: Activity, adUnitId: String, placement: String?, customData: String?) {
        scope.launch {
            logger.i("showAppOpen(adUnitId=$adUnitId, placement=$placement, customData=$customData)")
            // Show requires a tracked ad; otherwise it only logs a warning.
            val ad = appOpens[adUnitId]
            if (ad == null) {
                logger.w("showAppOpen failed: no tracked app open ad exists for adUnitId=$adUnitId. Ensure loadAppOpen completes successfully before calling showAppOpen.")
                return@launch
            }
            ad.show(activity, placement, customData)
        }
    }

    @JvmStatic
    fun destroyAppOpen(adUnitId: String) {
        scope.launch {
            logger.i("destroyAppOpen(adUnitId=$adUnitId)")
            // Pending values are dropped along with the ad, so a later load starts without old
            // parameters.
            pendingAppOpenExtraParameters.remove(adUnitId)
            val ad = appOpens.remove(adUnitId)
            if (ad == null) {
                logger.w("destroyAppOpen called but no tracked app open ad exists for adUnitId: $adUnitId")
                return@launch
            }
            ad.destroy()
        }
    }

    @JvmStatic
    fun isAppOpenReady(adUnitId: String): Boolean {
        // Synchronous like the other readiness checks, so it reflects only work that the main
        // thread has already run.
        logger.i("isAppOpenReady(adUnitId=$adUnitId)")
        val ad = appOpens[adUnitId]
        if (ad == null) {
            logger.w("isAppOpenReady called but no tracked app open ad exists for adUnitId: $adUnitId")
            return false
        }
        return ad.isAdReady()
    }

    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, json: String?) {
        scope.launch {
            logger.i("setAppOpenExtraParameterJson(adUnitId=$adUnitId, key=$key, json=$json)")
            // Same null-means-remove rule as the other full-screen formats, applied to the
            // app-open maps.
            if (json == null) {
                appOpens[adUnitId]?.setExtraParameter(key, null)
                    ?: pendingAppOpenExtraParameters[adUnitId]?.remove(key)
                if (pendingAppOpenExtraParameters[adUnitId]?.isEmpty() == true) {
                    pendingAppOpenExtraParameters.remove(adUnitId)
                }
                return@launch
            }
            when (val result = ExtraParameterJson.decode(json)) {
                ExtraParameterJson.Result.Invalid -> logger.w("setAppOpenExtraParameterJson: ignoring malformed JSON for key=$key")
                is ExtraParameterJson.Result.Value ->
                    appOpens[adUnitId]?.setExtraParameter(key, result.value)
                        ?: run {
                            if (result.value != null) {
                                // Buffered until createAndStoreAppOpen replays and removes it.
                                pendingAppOpenExtraParameters.getOrPut(adUnitId) { mutableMapOf() }[key] = result.value
                            } else {
                                pendingAppOpenExtraParameters[adUnitId]?.remove(key)
                                if (pendingAppOpenExtraParameters[adUnitId]?.isEmpty() == true) {
                                    pendingAppOpenExtraParameters.remove(adUnitId)
                                }
                            }
                        }
            }
        }
    }

    // =========================================================
    // Key-value & identity APIs
    // =========================================================
    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        // Identity and key-value calls are forwarded to the SDK unchanged; the logs record the
        // values as passed.
        scope.launch {
            logger.i("setHashedUserId(hashedUserId=$hashedUserId)")
            CloudX.setHashedUserId(hashedUserId)
        }
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setAppKeyValue(key=$key, value=$value)")
            CloudX.setAppKeyValue(key, value)
        }
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        scope.launch {
            logger.i("setUserKeyValue(key=$key, value=$value)")
            CloudX.setUserKeyValue(key, value)
        }
    }

    @JvmStatic
    fun clearAllKeyValues() {
        scope.launch {
            logger.i("clearAllKeyValues()")
            // Forwarded with no bridge-side state to reset, because key-values are not kept here.
            CloudX.clearAllKeyValues()
        }
    }

    // =========================================================
    // Revenue report
    // =========================================================
    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        // Runs synchronously and reports success as a Boolean the caller can act on at once.
        logger.i("reportRevenueData(revenueDataJson=$revenueDataJson)")
        // A payload that fails to parse returns false without calling the SDK.
        val revenueData = RevenueDataJsonParser.parse(revenueDataJson) ?: return false
        return try {
            val result = CloudX.reportRevenueData(revenueData)
            logger.i("reportRevenueData: native SDK returned $result")
            result
        } catch (error: Exception) {
            logger.e("reportRevenueData: SDK call failed: ${error.message}")
            false
        }
    }

    // =========================================================
    // Bulk destroy APIs
    // =========================================================
    @JvmStatic
    fun destroyAllInterstitials() {
        scope.launch {
            logger.i("destroyAllInterstitials()")
            // Every ad is destroyed before the map is cleared, and pending parameters are dropped
            // too, so later loads start fresh for every unit.
            interstitials.values.forEach { ad -> ad.destroy() }
            interstitials.clear()
            pendingInterstitialExtraParameters.clear()
        }
    }

    @JvmStatic
    fun destroyAllRewarded() {
        scope.launch {
            logger.i("destroyAllRewarded()")
            rewardedAds.values.forEach { ad -> ad.destroy() }
            rewardedAds.clear()
            pendingRewardedExtraParameters.clear()
        }
    }

    @JvmStatic
    fun destroyAllAppOpens() {
        scope.launch {
            logger.i("destroyAllAppOpens()")
            appOpens.values.forEach { ad -> ad.destroy() }
            appOpens.clear()
            pendingAppOpenExtraParameters.clear()
        }
    }

    // =========================================================
    // Helpers
    // =========================================================
    private fun applyExtraParameterJson(
        tag: String,
        key: String,
        json: String?,
        apply: (Any?) -> Unit,
    ) {
        // A null JSON is forwarded as a null value, which tells the receiving manager to clear the
        // key.
        if (json == null) {
            apply(null)
            return
        }
        // Invalid JSON stops here after a warning, so apply is not called at all; a decoded value,
        // null included, is forwarded unchanged.
        when (val result = ExtraParameterJson.decode(json)) {
            ExtraParameterJson.Result.Invalid -> logger.w("$tag: ignoring malformed JSON for key=$key")
            is ExtraParameterJson.Result.Value -> apply(result.value)
        }
    }

    /**
     * Called only from the load path on the main thread, once per unit until that unit is
     * destroyed.
     */
    private fun createAndStoreInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd {
        logger.i("createAndStoreInterstitial(adUnitId=$adUnitId)")
        val ad = CloudX.createInterstitial(context, adUnitId)
        // Buffered parameters are taken out of the pending map and applied before the ad is stored
        // and loaded, so the first load already carries them.
        pendingInterstitialExtraParameters.remove(adUnitId)?.forEach { (paramKey, paramValue) ->
            ad.setExtraParameter(paramKey, paramValue)
        }
        // Storing the ad makes later show, ready, destroy and parameter calls for this unit find
        // it.
        interstitials[adUnitId] = ad
        return ad
    }

    private fun createAndStoreRewarded(context: Context, adUnitId: String): CloudXRewardedAd {
        logger.i("createAndStoreRewarded(adUnitId=$adUnitId)")
        // Same create, replay, store sequence as for interstitials.
        val ad = CloudX.createRewarded(context, adUnitId)
        pendingRewardedExtraParameters.remove(adUnitId)?.forEach { (paramKey, paramValue) ->
            ad.setExtraParameter(paramKey, paramValue)
        }
        rewardedAds[adUnitId] = ad
        return ad
    }

    private fun createAndStoreAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd {
        logger.i("createAndStoreAppOpen(adUnitId=$adUnitId)")
        // Same create, replay, store sequence, for app-open ads.
        val ad = CloudX.createAppOpen(context, adUnitId)
        pendingAppOpenExtraParameters.remove(adUnitId)?.forEach { (paramKey, paramValue) ->
            ad.setExtraParameter(paramKey, paramValue)
        }
        appOpens[adUnitId] = ad
        return ad
    }

    /**
     * Using Dispatchers.Main means all launched bridge work runs on the main thread, which orders
     * the map updates and SDK calls.
     */
    private fun createMainScope() = CoroutineScope(Dispatchers.Main)

    /**
     * The isMrec flag is the only difference between the two manager instances.
     */
    private fun createBannerManager() = JniAdViewManager(isMrec = false)
    private fun createMrecManager() = JniAdViewManager(isMrec = true)

    /**
     * Maps the native three-state integer to a nullable Boolean; any value other than -1, 0 or 1
     * logs an error and maps to null, the same as unset.
     */
    @VisibleForTesting
    internal fun toPrivacyFlag(methodName: String, state: Int): Boolean? =
        when (state) {
            -1 -> null
            0 -> false
            1 -> true
            else -> {
                logger.e("$methodName: Invalid privacy state: $state")
                null
            }
        }

    // =========================================================
    // Stored state
    // =========================================================
    private val logger: CloudXLogger = CXLogger.forComponent("JniBridge")
    /**
     * The scope is created lazily, on the first call that launches work.
     */
    private val scope by lazy { createMainScope() }

    /**
     * Keyed by ad unit ID; an entry exists from the first load until a single or bulk destroy
     * removes it.
     */
    @VisibleForTesting
    internal val interstitials = Collections.synchronizedMap(mutableMapOf<String, CloudXInterstitialAd>())

    @VisibleForTesting
    internal val appOpens = Collections.synchronizedMap(mutableMapOf<String, CloudXAppOpenAd>())

    @VisibleForTesting
    internal val rewardedAds = Collections.synchronizedMap(mutableMapOf<String, CloudXRewardedAd>())

    /**
     * Ad unit ID to (parameter key to value), holding only parameters set before that unit's ad
     * was created; empty inner maps are removed.
     */
    @VisibleForTesting
    internal val pendingInterstitialExtraParameters = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())

    @VisibleForTesting
    internal val pendingAppOpenExtraParameters = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())

    @VisibleForTesting
    internal val pendingRewardedExtraParameters = Collections.synchronizedMap(mutableMapOf<String, MutableMap<String, Any?>>())

    /**
     * Each manager is created lazily, on the first banner or MREC call that uses it.
     */
    private val bannerManager by lazy { createBannerManager() }
    private val mrecManager by lazy { createMrecManager() }

    /**
     * A single shared placeholder result reported when arbitration did not reach the SDK or the
     * SDK call threw; its platform is NONE and it has no bid ID or extras.
     */
    private val NONE_ARBITER_RESULT = object : CloudXArbiterResult {
        override val bidId: String? = null
        override val id: String = ""
        override val platform: CloudXArbiterPlatform = CloudXArbiterPlatform.NONE
        override val platformName: String = CloudXArbiterPlatform.NONE.name
        override val extras: Map<String, String> = emptyMap()
    }
}
