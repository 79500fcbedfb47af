/*
 * Exposes a flat set of static entry points that Unity code calls to drive the ad SDK, and
 * forwards each call to JniBridge. Initialization, banner and MREC creation, and loading or
 * showing interstitial, rewarded and app-open ads read Unity's current activity at call time and
 * pass it along. The other calls pass only ids, keys or values. Listeners are handed over at
 * create or load time, and later calls for the same ad refer to it only by adUnitId. Beyond
 * forwarding, the object only logs revenue reports and turns a missing activity into false for the
 * mediation debugger.
 */
package io.cloudx.sdk.jni_bridge

import android.app.Activity

import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting

import com.unity3d.player.UnityPlayer

import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXLogger

@Keep
internal object UnityBridge {

    /**
     * Used only by reportRevenueData in this object.
     */
    private val logger: CloudXLogger = CXLogger.forComponent("UnityBridge")

    // region Lifecycle
    @JvmStatic
    fun initialize(appKey: String, pluginVersion: String?, listener: CloudXInitializationListener) {
        // Passes the activity as it is at this moment, which may be null if Unity has none.
        JniBridge.initialize(activity, appKey, pluginVersion, listener)
    }

    @JvmStatic
    fun arbiter(bidsJson: String, listener: CloudXArbiterListener) {
        // Bids arrive as a single JSON string and are forwarded without any parsing here.
        JniBridge.arbiter(bidsJson, listener)
    }

    /**
     * Reads the current activity once and hands it to the overload below.
     */
    @JvmStatic
    fun showMediationDebugger(): Boolean = showMediationDebugger(activity)

    /**
     * Has no backing field, so every read asks JniBridge again.
     */
    @JvmStatic
    val version: String
        get() = JniBridge.getVersion()

    @JvmStatic
    fun isInitialized() = JniBridge.isInitialized()
    // endregion

    // region Banner
    @JvmStatic
    fun createHorizontalBanner(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // The position string is forwarded unparsed, and no validation happens here.
        JniBridge.createHorizontalBanner(
            activity, adUnitId, position, listener, revenueListener
        )
    }

    @JvmStatic
    fun createVerticalBanner(
        adUnitId: String,
        verticalPosition: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // As with horizontal banners, the side is forwarded as a raw string.
        JniBridge.createVerticalBanner(
            activity, adUnitId, verticalPosition, listener, revenueListener,
        )
    }

    /**
     * Only the id is passed, because the listeners for this ad were supplied when it was created.
     */
    @JvmStatic
    fun loadBanner(adUnitId: String) {
        JniBridge.loadBanner(adUnitId)
    }

    @JvmStatic
    fun showBanner(adUnitId: String) {
        JniBridge.showBanner(adUnitId)
    }

    @JvmStatic
    fun hideBanner(adUnitId: String) {
        JniBridge.hideBanner(adUnitId)
    }

    @JvmStatic
    fun setBannerPlacement(adUnitId: String, placement: String?) {
        JniBridge.setBannerPlacement(adUnitId, placement)
    }

    @JvmStatic
    fun setBannerCustomData(adUnitId: String, customData: String?) {
        JniBridge.setBannerCustomData(adUnitId, customData)
    }

    @JvmStatic
    fun setBannerExtraParameterJson(adUnitId: String, key: String, json: String?) {
        // The extra parameter arrives as a key plus a JSON string, and a null json is forwarded as
        // is.
        JniBridge.setBannerExtraParameterJson(adUnitId, key, json)
    }

    @JvmStatic
    fun startBannerAutoRefresh(adUnitId: String) {
        JniBridge.startBannerAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun stopBannerAutoRefresh(adUnitId: String) {
        JniBridge.stopBannerAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun destroyBanner(adUnitId: String) {
        JniBridge.destroyBanner(adUnitId)
    }
    // endregion

    // region Interstitial
    @JvmStatic
    fun loadInterstitial(adUnitId: String, listener: CloudXInterstitialListener, revenueListener: CloudXAdRevenueListener) {
        // Unlike banners, full-screen ads take their listeners and the current activity at load
        // time.
        JniBridge.loadInterstitial(activity, adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun isInterstitialReady(adUnitId: String): Boolean = JniBridge.isInterstitialReady(adUnitId)

    @JvmStatic
    fun showInterstitial(adUnitId: String, placement: String?, customData: String?) {
        // Reads the activity again, so the show may use a different activity than the load did.
        JniBridge.showInterstitial(activity, adUnitId, placement, customData)
    }

    @JvmStatic
    fun setInterstitialExtraParameterJson(adUnitId: String, key: String, json: String?) {
        JniBridge.setInterstitialExtraParameterJson(adUnitId, key, json)
    }

    @JvmStatic
    fun destroyInterstitial(adUnitId: String) {
        JniBridge.destroyInterstitial(adUnitId)
    }

    @JvmStatic
    fun destroyAllInterstitials() {
        JniBridge.destroyAllInterstitials()
    }
    // endregion

    // region Rewarded
    @JvmStatic
    fun loadRewarded(adUnitId: String, listener: CloudXRewardedListener, revenueListener: CloudXAdRevenueListener) {
        // Rewarded ads follow the interstitial pattern: listeners and activity at load, and the
        // activity read again at show.
        JniBridge.loadRewarded(activity, adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun isRewardedReady(adUnitId: String): Boolean = JniBridge.isRewardedReady(adUnitId)

    @JvmStatic
    fun showRewarded(adUnitId: String, placement: String?, customData: String?) {
        JniBridge.showRewarded(activity, adUnitId, placement, customData)
    }

    @JvmStatic
    fun setRewardedExtraParameterJson(adUnitId: String, key: String, json: String?) {
        JniBridge.setRewardedExtraParameterJson(adUnitId, key, json)
    }

    @JvmStatic
    fun destroyRewarded(adUnitId: String) {
        JniBridge.destroyRewarded(adUnitId)
    }

    @JvmStatic
    fun destroyAllRewarded() {
        JniBridge.destroyAllRewarded()
    }
    // endregion

    // region App Open
    @JvmStatic
    fun loadAppOpen(adUnitId: String, listener: CloudXAppOpenListener, revenueListener: CloudXAdRevenueListener) {
        // App-open ads follow the same load-then-show pattern.
        JniBridge.loadAppOpen(activity, adUnitId, listener, revenueListener)
    }

    @JvmStatic
    fun isAppOpenReady(adUnitId: String): Boolean = JniBridge.isAppOpenReady(adUnitId)

    @JvmStatic
    fun showAppOpen(adUnitId: String, placement: String?, customData: String?) {
        JniBridge.showAppOpen(activity, adUnitId, placement, customData)
    }

    @JvmStatic
    fun setAppOpenExtraParameterJson(adUnitId: String, key: String, json: String?) {
        JniBridge.setAppOpenExtraParameterJson(adUnitId, key, json)
    }

    @JvmStatic
    fun destroyAppOpen(adUnitId: String) {
        JniBridge.destroyAppOpen(adUnitId)
    }

    @JvmStatic
    fun destroyAllAppOpens() {
        JniBridge.destroyAllAppOpens()
    }
    // endregion

    // region MREC
    @JvmStatic
    fun createMrec(
        adUnitId: String,
        position: String,
        listener: CloudXAdViewListener,
        revenueListener: CloudXAdRevenueListener
    ) {
        // Follows the banner flow: listeners and activity are passed here, and later calls use the
        // id only.
        JniBridge.createMrec(activity, adUnitId, position, listener, revenueListener)
    }

    @JvmStatic
    fun loadMrec(adUnitId: String) {
        JniBridge.loadMrec(adUnitId)
    }

    @JvmStatic
    fun showMrec(adUnitId: String) {
        // Show and hide take only the id, so they act on the MREC created under that id.
        JniBridge.showMrec(adUnitId)
    }

    @JvmStatic
    fun hideMrec(adUnitId: String) {
        JniBridge.hideMrec(adUnitId)
    }

    @JvmStatic
    fun setMrecPlacement(adUnitId: String, placement: String?) {
        JniBridge.setMrecPlacement(adUnitId, placement)
    }

    @JvmStatic
    fun setMrecCustomData(adUnitId: String, customData: String?) {
        JniBridge.setMrecCustomData(adUnitId, customData)
    }

    @JvmStatic
    fun setMrecExtraParameterJson(adUnitId: String, key: String, json: String?) {
        JniBridge.setMrecExtraParameterJson(adUnitId, key, json)
    }

    @JvmStatic
    fun startMrecAutoRefresh(adUnitId: String) {
        JniBridge.startMrecAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun stopMrecAutoRefresh(adUnitId: String) {
        JniBridge.stopMrecAutoRefresh(adUnitId)
    }

    @JvmStatic
    fun destroyMrec(adUnitId: String) {
        JniBridge.destroyMrec(adUnitId)
    }
    // endregion

    // region Targeting
    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        JniBridge.setAppKeyValue(key, value)
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        // The key and value are forwarded as given, and nothing is trimmed or checked here.
        JniBridge.setUserKeyValue(key, value)
    }

    @JvmStatic
    fun clearAllKeyValues() {
        JniBridge.clearAllKeyValues()
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        JniBridge.setHashedUserId(hashedUserId)
    }
    // endregion

    // region Consent
    @JvmStatic
    fun setHasUserConsentState(state: Int) {
        // No range check happens here, and the integer goes through unchanged.
        JniBridge.setHasUserConsentState(state)
    }

    @JvmStatic
    fun setDoNotSellState(state: Int) {
        JniBridge.setDoNotSellState(state)
    }
    // endregion

    // region Revenue
    @JvmStatic
    fun reportRevenueData(revenueDataJson: String): Boolean {
        // Logs the full JSON payload at info level before forwarding it.
        logger.i("reportRevenueData(revenueDataJson=$revenueDataJson)")

        // Logs the result and returns it unchanged to the caller.
        return JniBridge.reportRevenueData(revenueDataJson).also {
            logger.i("reportRevenueData: JniBridge returned $it")
        }
    }
    // endregion

    // region Logging
    @JvmStatic
    fun setMinLogLevel(logLevelName: String) {
        // The level name is passed as a string with no check here.
        JniBridge.setMinLogLevel(logLevelName)
    }
    // endregion

    // Unity's current activity; may be null, so its type is left to the platform
    private val activity
        get() = UnityPlayer.currentActivity

    /**
     * Takes the activity as a parameter so tests can call it with null or a stub.
     */
    @VisibleForTesting
    internal fun showMediationDebugger(activity: Activity?): Boolean {
        // A null activity yields false without calling JniBridge.
        return if (activity != null) {
            JniBridge.showMediationDebugger(activity)
        } else {
            false
        }
    }
}
