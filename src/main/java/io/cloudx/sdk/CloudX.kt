package io.cloudx.sdk

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.PublisherTargeting
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.internal.ads.fullscreen.appopen.CXAppOpenAd
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.debugger.MediationDebugger
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.launch

/** The SDK's public entry point. */
object CloudX {
    private val logger = CXLogger.forComponent("CloudX")
    private val scope by lazy { ThreadUtils.createIOScope("CloudX") }

    @JvmStatic
    fun getVersion(): String = CXSdk.SDK_VERSION

    /** Starts the SDK; the listener hears the outcome on the main thread. */
    @JvmStatic
    fun initialize(
        context: Context,
        configuration: CloudXInitializationConfiguration,
        listener: CloudXInitializationListener?,
    ) {
        val sdk = CXSdk.getOrCreate(context)
        scope.launch {
            val result = sdk.initialize(configuration.appKey, configuration.pluginVersion)
            ThreadUtils.runOnMain {
                when (result) {
                    is CXResult.Success -> listener?.onInitialized()
                    is CXResult.Failure -> listener?.onInitializationFailed(result.error)
                }
            }
        }
    }

    @JvmStatic
    fun isInitialized(): Boolean = CXSdk.instanceOrNull?.initState?.value is InitializationState.Initialized

    @JvmStatic
    fun setMinLogLevel(logLevel: CloudXLogLevel) {
        CXLogger.minLogLevel = logLevel
    }

    /** Whether the app's user consented under GDPR; null when unknown. Forwarded to adapters and mediators. */
    @JvmStatic
    fun setHasUserConsent(hasUserConsent: Boolean?) {
        ManualPrivacyState.hasUserConsent = hasUserConsent
    }

    /** Whether the user opted out of the sale of their data (CCPA); null when unknown. */
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean?) {
        ManualPrivacyState.isDoNotSell = doNotSell
    }

    @JvmStatic
    fun setHashedUserId(hashedUserId: String) {
        PublisherTargeting.hashedUserId = hashedUserId
    }

    @JvmStatic
    fun setAppKeyValue(key: String, value: String) {
        PublisherTargeting.appKeyValues[key] = value
    }

    @JvmStatic
    fun setUserKeyValue(key: String, value: String) {
        PublisherTargeting.userKeyValues[key] = value
    }

    @JvmStatic
    fun clearAllKeyValues() {
        PublisherTargeting.clearKeyValues()
    }

    /** Picks the winner among bids of several platforms and reports it to [listener]. */
    @JvmStatic
    fun arbiter(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        CXArbiterCoordinator.arbitrate(configuration, listener)
    }

    /**
     * Reports revenue that the app measured through another platform. False when the SDK is not
     * initialized or the data was not taken.
     */
    @JvmStatic
    fun reportRevenueData(revenueData: CloudXRevenueData): Boolean {
        val tracker = CXSdk.instanceOrNull?.sdkContext?.ilrdTracker
        if (tracker == null) {
            logger.w("reportRevenueData: SDK not initialized")
            return false
        }
        return tracker.reportRevenueData(revenueData)
    }

    /** Opens the mediation debugger; false when it could not be shown. */
    @JvmStatic
    fun showMediationDebugger(context: Context): Boolean {
        MediationDebugger.show(context)
        return true
    }

    @JvmStatic
    fun createBanner(activity: Activity, adUnitId: String): CloudXAdView = CXAdView(activity, adUnitId, AdType.AdView.Banner)

    @JvmStatic
    fun createMREC(activity: Activity, adUnitId: String): CloudXAdView = CXAdView(activity, adUnitId, AdType.AdView.MREC)

    @JvmStatic
    fun createInterstitial(context: Context, adUnitId: String): CloudXInterstitialAd = CXInterstitialAd(context, adUnitId)

    @JvmStatic
    fun createRewarded(context: Context, adUnitId: String): CloudXRewardedAd = CXRewardedAd(context, adUnitId)

    @JvmStatic
    fun createAppOpen(context: Context, adUnitId: String): CloudXAppOpenAd = CXAppOpenAd(context, adUnitId)

    @JvmStatic
    fun createNativeAdLoader(context: Context, adUnitId: String): CloudXNativeAdLoader = CXNativeAdLoader(context, adUnitId)

    /** The app's ad-quality gate: each loaded ad passes it before the app hears of the load; null removes it. */
    @JvmStatic
    fun setAdQualityGate(gate: CloudXAdQualityGate?) {
        AdQualityGateHolder.set(gate)
    }
}
