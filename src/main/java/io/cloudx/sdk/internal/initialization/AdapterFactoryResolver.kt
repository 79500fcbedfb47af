/*
 * Finds the plug-in objects the app ships for each required network and bundles them into one
 * AdapterFactories. Each lookup joins the network's package prefix to a fixed suffix and asks the
 * injected loader for that object; by default this is AdapterObjectLoader with the given telemetry
 * tracker. A network with no prefix, or whose object is not found, simply gets no entry in that
 * map. The result is a CXResult, and it fails only when no network is required and allowEmpty is
 * false.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toAdapterPackagePrefix
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/** The adapters the app ships, by network: initializers, and factories of each ad format. */
internal data class AdapterFactories(
    val initializers: Map<AdNetwork, CloudXAdapterInitializer> = emptyMap(),
    val banners: Map<AdNetwork, CloudXAdapterFactory<CloudXAdViewAdapterParams, CloudXAdViewAdapter>> = emptyMap(),
    val interstitials: Map<AdNetwork, CloudXAdapterFactory<CloudXAdapterParams<CloudXInterstitialAdapterListener>, CloudXInterstitialAdapter>> = emptyMap(),
    val rewardedAds: Map<AdNetwork, CloudXAdapterFactory<CloudXRewardedAdapterParams, CloudXRewardedAdapter>> = emptyMap(),
    val nativeAds: Map<AdNetwork, CloudXAdapterFactory<CloudXAdapterParams<CloudXNativeAdAdapterListener>, CloudXNativeAdAdapter>> = emptyMap(),
    val appOpens: Map<AdNetwork, CloudXAdapterFactory<CloudXAdapterParams<CloudXAppOpenAdapterListener>, CloudXAppOpenAdapter>> = emptyMap(),
    /** The SDK's own renderers, for CloudX bids. */
    val renderer: RendererFactories = io.cloudx.sdk.internal.renderer.sdkRendererFactories,
)

/**
 * Finds the adapters of the required networks by their class names in `io.cloudx.adapter.<network>`:
 * the `Initializer` object, and the `AdViewFactory`, `InterstitialFactory`, `RewardedFactory`,
 * `NativeFactory` and `AppOpenFactory` objects that the adapter has.
 */
internal class AdapterFactoryResolver(
    private val loadObject: (className: String, tracker: MetricsTelemetryTracker?) -> Any? = { className, tracker ->
        AdapterObjectLoader.load(className, CXLogger.forComponent("AdapterFactoryResolver"), tracker)
    },
) {
    /**
     * A network whose adapter is missing just has no entries. Asking for no network at all is a
     * failure unless [allowEmpty].
     */
    @Suppress("UNCHECKED_CAST")
    fun resolveAdapterFactories(
        requiredNetworks: Set<AdNetwork>,
        metricsTelemetryTracker: MetricsTelemetryTracker?,
        allowEmpty: Boolean,
    ): CXResult<AdapterFactories> {
        // T is erased, so the cast `as T` checks nothing at this point; only the initializer map
        // below is filtered by type.
        fun <T> find(suffix: String): Map<AdNetwork, T> = requiredNetworks.mapNotNull { network ->
            val prefix = network.toAdapterPackagePrefix() ?: return@mapNotNull null
            // mapNotNull drops every network whose loader returns null. For example, if A and B
            // are required but only A ships an InterstitialFactory, that map holds A alone. The
            // networks come from a Set, so toMap never meets a duplicate key.
            loadObject(prefix + suffix, metricsTelemetryTracker)?.let { network to it as T }
        }.toMap()

        // Each required network costs up to six loader calls, one initializer and five format
        // factories, all made before the emptiness check.
        val factories = AdapterFactories(
            initializers = find<Any>("Initializer").filterValues { it is CloudXAdapterInitializer }
                as Map<AdNetwork, CloudXAdapterInitializer>,
            banners = find("AdViewFactory"),
            interstitials = find("InterstitialFactory"),
            rewardedAds = find("RewardedFactory"),
            nativeAds = find("NativeFactory"),
            appOpens = find("AppOpenFactory"),
        )
        // With an empty set, find iterates over nothing, so no loads happened and every map is
        // empty.
        if (requiredNetworks.isEmpty() && !allowEmpty) {
            return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure("No bidder configured")
        }
        // This is a success even when no required network's adapter was found, because missing
        // adapters only leave their maps empty.
        return factories.toSuccess()
    }
}
