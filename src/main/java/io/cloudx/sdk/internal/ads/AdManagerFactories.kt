/*
 * Gives the app's ad objects the per-format manager factories of an initialized SDK, then builds
 * and drives a full-screen ad's manager on demand. AdManagerFactories.await suspends until the
 * SDK's init ends and reuses one cached factories object for as long as the same SDK context stays
 * current. Every factory it builds shares that object's session metrics tracker, bid signals
 * provider and adapter-init wait. CXFullscreenAd keeps the listeners and extra parameters the app
 * sets before any manager exists. On the first load it resolves the factories, builds its ad
 * unit's manager and hands those settings over before delegating load.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdListener
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.CXSdkContext
import io.cloudx.sdk.internal.CloudXAdDto
import io.cloudx.sdk.internal.ads.banner.AdViewManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManager
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.initialization.awaitAdapterInitOutcome
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.Collections
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** The manager factories of one initialized SDK, sharing its services. */
internal class AdManagerFactories(context: Context, val sdk: CXSdkContext) {
    /**
     * Holding the application context keeps the factories from retaining an Activity; the plain
     * context is used only when applicationContext is null.
     */
    private val appContext = context.applicationContext ?: context
    /**
     * One tracker is passed to all five factories, so session counts span every ad format of this
     * SDK context.
     */
    private val sessionMetrics = SessionMetricsTracker()
    private val signals = BidSignalsProvider(appContext)
    /**
     * Binds the SDK's adapter readiness once, so each factory's wait for a network's adapter init
     * resolves against the same readiness state.
     */
    private val awaitInit: suspend (io.cloudx.sdk.internal.AdNetwork) -> AdapterInitOutcome = { awaitAdapterInitOutcome(sdk.adapterReadiness, it) }

    /**
     * Each factory is lazy, so only the formats the app actually uses get built; Kotlin's default
     * lazy mode builds each one once even under concurrent first access.
     */
    val adView by lazy {
        AdViewManagerFactory(
            sdk.appKey, sdk.configStore, sdk.adapterFactories, sessionMetrics, sdk.eventTelemetryTracker,
            sdk.metricsTelemetryTracker, signals, bidTokenRefiller = null, currentAdapterReady = sdk.adapterReadiness::isReady,
            awaitAdapterInitConcluded = awaitInit, mediatorFactories = sdk.mediatorFactories,
        )
    }
    private val interstitial by lazy {
        InterstitialManagerFactory(
            appContext, sdk.appKey, sdk.configStore, sdk.adapterFactories, sessionMetrics, sdk.eventTelemetryTracker,
            sdk.metricsTelemetryTracker, signals, sdk.mediatorFactories, bidTokenRefiller = null,
            currentAdapterReady = sdk.adapterReadiness::isReady, awaitAdapterInitConcluded = awaitInit,
        )
    }
    private val rewarded by lazy {
        RewardedManagerFactory(
            appContext, sdk.appKey, sdk.configStore, sdk.adapterFactories, sessionMetrics, sdk.eventTelemetryTracker,
            sdk.metricsTelemetryTracker, signals, sdk.mediatorFactories, bidTokenRefiller = null,
            currentAdapterReady = sdk.adapterReadiness::isReady, awaitAdapterInitConcluded = awaitInit,
        )
    }
    private val appOpen by lazy {
        AppOpenManagerFactory(
            appContext, sdk.appKey, sdk.configStore, sdk.adapterFactories, sessionMetrics, sdk.eventTelemetryTracker,
            sdk.metricsTelemetryTracker, signals, sdk.mediatorFactories, bidTokenRefiller = null, awaitAdapterInitConcluded = awaitInit,
        )
    }
    val native by lazy {
        NativeManagerFactory(
            appContext, sdk.appKey, sdk.configStore, sdk.adapterFactories, sessionMetrics, sdk.eventTelemetryTracker,
            sdk.metricsTelemetryTracker, signals, bidTokenRefiller = null, awaitAdapterInitConcluded = awaitInit,
            mediatorFactories = sdk.mediatorFactories,
        )
    }

    /**
     * The reified cast returns null both when the id is absent from the current config and when
     * the unit there is of another format.
     */
    inline fun <reified U : Config.AdUnit> adUnit(adUnitId: String): U? = sdk.configStore.current.config.adUnits[adUnitId] as? U

    /**
     * Null when adUnitId is not an interstitial unit in the current config; CXFullscreenAd turns
     * that null into a load failure.
     */
    fun interstitialManager(adUnitId: String, extras: () -> Map<String, Any>) =
        adUnit<Config.AdUnit.Interstitial>(adUnitId)?.let { interstitial.createInterstitialManager(it, extras) }

    fun rewardedManager(adUnitId: String, extras: () -> Map<String, Any>) =
        adUnit<Config.AdUnit.Rewarded>(adUnitId)?.let { rewarded.createRewardedManager(it, extras) }

    fun appOpenManager(adUnitId: String, extras: () -> Map<String, Any>): AppOpenManager? =
        adUnit<Config.AdUnit.AppOpen>(adUnitId)?.let { appOpen.createAppOpenManager(it, extras) }

    companion object {
        /**
         * Volatile so a factories object cached by one coroutine is visible to awaits on other
         * threads.
         */
        @Volatile
        private var cached: AdManagerFactories? = null

        /** The factories of the initialized SDK; waits while it initializes, null when it is not initializing. */
        suspend fun await(context: Context): AdManagerFactories? {
            val sdk = CXSdk.getOrCreate(context)
            // Returns null at once when init was never started, so a load issued before
            // initialization fails instead of waiting forever.
            if (sdk.initState.value is InitializationState.Uninitialized) return null
            // Suspends until the state leaves Initializing; any end state other than Initialized
            // yields null.
            val state = sdk.initState.first { it !is InitializationState.Initializing }
            val sdkContext = (state as? InitializationState.Initialized)?.sdkContext ?: return null
            // The cache is reused only when it was built for this very SDK context, compared by
            // identity; after a re-init a new object replaces it.
            return cached?.takeIf { it.sdk === sdkContext } ?: AdManagerFactories(context, sdkContext).also { cached = it }
        }
    }
}

/** What the app sets on an ad for its bid requests: placement, custom data and extra parameters. */
internal class AdRequestSettings {
    @Volatile var placement: String? = null
    @Volatile var customData: String? = null
    /**
     * Insertion order is kept by the LinkedHashMap, and the synchronized wrapper lets app threads
     * set parameters while loads read them.
     */
    private val extras: MutableMap<String, Any> = Collections.synchronizedMap(LinkedHashMap())

    fun setExtraParameter(key: String, value: Any?) {
        // The map holds only non-null values, so passing null removes the key.
        if (value == null) extras.remove(key) else extras[key] = value
    }

    /**
     * Copying under the map's own lock is required because iterating a synchronized map is not
     * guarded by the wrapper; callers get a snapshot that later changes do not touch.
     */
    fun extras(): Map<String, Any> = synchronized(extras) { extras.toMap() }
}

/**
 * The app's full-screen ad: it holds the listeners and extra parameters, and on the first load
 * waits for the SDK's init and builds its ad unit's manager, to which it then delegates.
 */
internal abstract class CXFullscreenAd<L : CloudXAdListener>(
    context: Context,
    protected val adUnitId: String,
    private val adType: AdType,
) : CloudXFullscreenAd<L> {
    private val appContext: Context = context.applicationContext ?: context
    private val logger = CXLogger.forAdUnit("CXFullscreenAd", adUnitId)
    private val scope = ThreadUtils.createMainScope("CXFullscreenAd")
    private val settings = AdRequestSettings()
    /**
     * These fields keep what the app sets before a manager exists, so that load can hand them to
     * the manager once it is built.
     */
    private var listener: L? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    private var manager: CloudXFullscreenAd<L>? = null

    @Volatile
    private var destroyed = false

    /**
     * Returns null when the ad unit is not of this subclass's format; load reports that as an
     * invalid-configuration failure.
     */
    abstract fun createManager(factories: AdManagerFactories, extras: () -> Map<String, Any>): CloudXFullscreenAd<*>?

    override fun setListener(listener: L?) {
        this.listener = listener
        manager?.setListener(listener)
    }

    override fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
        manager?.setRevenueListener(listener)
    }

    /**
     * The manager receives settings::extras as a function, so parameters set after load still
     * appear when it next reads them.
     */
    override fun setExtraParameter(key: String, value: Any?) = settings.setExtraParameter(key, value)

    @Suppress("UNCHECKED_CAST")
    override fun load() {
        scope.launch {
            // Only the first load waits for the SDK and builds a manager; later loads reuse it.
            val current = manager ?: run {
                val factories = AdManagerFactories.await(appContext)
                    ?: return@launch fail(CloudXErrorCode.ADAPTER_NOT_INITIALIZED, "The SDK is not initialized")
                // The manager is checked again after the await, because another load may have
                // built one while this one was suspended; a manager built after destroy is
                // destroyed immediately.
                manager ?: (createManager(factories, settings::extras) as CloudXFullscreenAd<L>?)
                    ?.also { if (destroyed) it.destroy() }
                    ?: return@launch fail(CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION, "Ad unit $adUnitId is not a ${adType.name} unit of the config")
            }
            // A destroy during the wait ends this load without storing or loading the manager.
            if (destroyed) return@launch
            manager = current
            // Listeners are passed again on every load, so the manager always has the most recent
            // ones.
            current.setListener(listener)
            current.setRevenueListener(revenueListener)
            current.load()
        }
    }

    private fun fail(code: CloudXErrorCode, message: String) {
        logger.w(message)
        // With no listener set, the failure is only logged.
        listener?.onAdLoadFailed(adUnitId, code.toCloudXError(message))
    }

    /**
     * False until a load has built a manager.
     */
    override fun isAdReady(): Boolean = manager?.isAdReady() == true

    override fun show(activity: Activity, placement: String?, customData: String?) {
        // The listener fallback runs only when no manager exists, since show on an existing
        // manager returns Unit; the reported ad carries this unit's id, format and placement with
        // zero revenue.
        manager?.show(activity, placement, customData) ?: listener?.onAdDisplayFailed(
            CloudXAdDto(adType.toCloudXAdFormat(), adUnitId, placement, "", null, 0.0, "undefined", "cloudx", null, null, emptyMap(), null),
            CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError("No ad was loaded"),
        )
    }

    override fun destroy() {
        // The flag is set before cancelling, so a load already past its suspension sees it and
        // skips the manager; after the cancel, coroutines launched by later loads in this scope
        // are cancelled before their body runs.
        destroyed = true
        scope.cancel()
        manager?.destroy()
        manager = null
    }
}
