/*
 * Builds the parameter objects the SDK passes to adapters, each an anonymous implementation of the
 * adapter-facing interface. The interstitial, app-open and native builders return the shared
 * params result directly. The ad view and rewarded builders wrap that result by interface
 * delegation and add their one extra field. params turns server extras into a Bundle and gives
 * each adapter a logger scoped to its tag and ad unit, while init and privacy params carry a
 * component logger instead.
 */
package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterErrorListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import android.app.Activity
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.privacy.CXPrivacySettings

/** Builds the parameters the SDK hands to adapters. */
internal object AdapterParamsFactory {
    fun createInitParams(
        context: Context,
        serverExtras: Bundle?,
        testMode: Boolean,
        callback: CloudXAdapterInitListener,
        loggerTag: String,
    ): CloudXAdapterInitParams = object : CloudXAdapterInitParams {
        override val context = context
        // Missing server extras become an empty Bundle, so adapters never see null here.
        override val serverExtras = serverExtras ?: Bundle()
        override val testMode = testMode
        override val listener = callback
        override val logger = CXLogger.forComponent(loggerTag)
    }

    /**
     * The consent and do-not-sell values are read from the settings once, when the object is
     * built. A later change to the settings needs new params.
     */
    fun createPrivacyParams(
        context: Context,
        privacySettings: CXPrivacySettings,
        debugName: String,
    ): CloudXAdapterPrivacyParams = object : CloudXAdapterPrivacyParams {
        override val context = context
        override val hasUserConsent = privacySettings.hasUserConsent
        override val isDoNotSell = privacySettings.isDoNotSell
        override val manualHasUserConsent = privacySettings.manualHasUserConsent
        override val manualIsDoNotSell = privacySettings.manualIsDoNotSell
        override val logger = CXLogger.forComponent(debugName)
    }

    /**
     * The default lets every start through. A caller can pass NetworkRequestStartGate.tryStart
     * instead, so the adapter's request is refused once that gate is closed.
     */
    fun createLoadParams(tryStart: () -> Boolean = { true }): CloudXAdapterLoadParams = object : CloudXAdapterLoadParams {
        override fun tryStartNetworkRequest(): Boolean = tryStart()
    }

    fun createShowParams(activity: Activity): CloudXAdapterShowParams = object : CloudXAdapterShowParams {
        override val activity = activity
    }

    /**
     * Every common member is delegated to params, and only the slot size is added. placementId
     * fills adUnitId, and adNetworkClassName becomes the log tag.
     */
    fun createAdViewParams(
        context: Context,
        placementId: String,
        adm: String,
        extras: Map<String, Any>,
        placementExtras: Map<String, Any?>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        adNetworkClassName: String,
    ): CloudXAdViewAdapterParams = object : CloudXAdViewAdapterParams,
        CloudXAdapterParams<CloudXAdViewAdapterListener> by params(context, placementId, adm, extras, placementExtras, listener, adNetworkClassName) {
        override val adViewSize = adViewSize
    }

    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        adapterExtras: Map<String, Any>,
        localExtras: Map<String, Any?>,
        adapterListener: CloudXInterstitialAdapterListener,
        logTag: String,
    ): CloudXAdapterParams<CloudXInterstitialAdapterListener> = params(context, adUnitId, adm, adapterExtras, localExtras, adapterListener, logTag)

    /**
     * Uses the same delegation as the ad view params but adds the reward. When reward is null, a
     * default CloudXReward is used.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        adapterExtras: Map<String, Any>,
        customParams: Map<String, Any?>,
        reward: CloudXReward?,
        adapterListener: CloudXRewardedAdapterListener,
        logTag: String,
    ): CloudXRewardedAdapterParams = object : CloudXRewardedAdapterParams,
        CloudXAdapterParams<CloudXRewardedAdapterListener> by params(context, adUnitId, adm, adapterExtras, customParams, adapterListener, logTag) {
        override val reward = reward ?: CloudXReward("", 0)
    }

    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        adm: String,
        adapterExtras: Map<String, Any>,
        nefta: Map<String, Any?>,
        listener: CloudXAppOpenAdapterListener,
        tag: String,
    ): CloudXAdapterParams<CloudXAppOpenAdapterListener> = params(context, adUnitId, adm, adapterExtras, nefta, listener, tag)

    fun createNativeParams(
        context: Context,
        placementId: String,
        bidAdm: String,
        bidResponseExtras: Map<String, Any>,
        localExtras: Map<String, Any?>,
        listener: CloudXNativeAdAdapterListener,
        tag: String,
    ): CloudXAdapterParams<CloudXNativeAdAdapterListener> = params(context, placementId, bidAdm, bidResponseExtras, localExtras, listener, tag)

    /**
     * Shared by every load builder. adUnitId is whatever id the caller passes; the ad view and
     * native builders pass their placementId.
     */
    private fun <L : CloudXAdapterErrorListener> params(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Map<String, Any>,
        localExtras: Map<String, Any?>,
        listener: L,
        logTag: String,
    ): CloudXAdapterParams<L> = object : CloudXAdapterParams<L> {
        override val context = context
        override val adUnitId = adUnitId
        override val adm = adm
        // Example: bidFloor 1.5, count 3, test true and sizes listOf(300, 250) go in through
        // putDouble, putInt, putBoolean and putString("[300, 250]"). A Float or a nested map also
        // lands as its toString text.
        override val serverExtras = Bundle().apply {
            // Adapters read each extra in its JSON type (getBoolean, getInt, getString).
            serverExtras.forEach { (k, v) ->
                when (v) {
                    is Boolean -> putBoolean(k, v)
                    is Int -> putInt(k, v)
                    is Long -> putLong(k, v)
                    is Double -> putDouble(k, v)
                    else -> putString(k, v.toString())
                }
            }
        }
        override val localExtras = localExtras
        override val listener = listener
        // Each adapter gets a logger scoped to both its tag and its ad unit id.
        override val logger: CloudXLogger = CXLogger.forAdUnit(logTag, adUnitId)
    }
}
