/*
 * Gathers the session's config, adapter readiness, installed adapter metadata and consent signals
 * into one immutable DebuggerSnapshot, which the debugger screens and the text report read. The
 * builder walks every AdNetwork and keeps each one that is the built-in renderer, configured or
 * installed. It sorts each kept network into a Bucket with an optional IncompleteReason, and takes
 * the formats a network can serve from the factory maps that hold it. Per-ad-unit flags come from
 * the config's per-unit settings, except the cache flag, which is one device-wide value.
 */
package io.cloudx.sdk.internal.debugger

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.appinfo.AppInfo
import io.cloudx.sdk.internal.buildinfo.BuildInfo
import io.cloudx.sdk.internal.buildinfo.BuildInfoProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterCompatibility
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.initialization.AdapterInitStatus
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.initialization.AdapterReadinessRegistry
import io.cloudx.sdk.internal.initialization.compatibilityWith
import io.cloudx.sdk.internal.toAdapterPackagePrefix

/** What the debugger screens show: one session's state, read at one moment. */
internal data class DebuggerSnapshot(
    val appInfo: AppInfo?,
    val device: BuildInfo,
    val accountName: String?,
    val accountId: String?,
    val sdkVersion: String,
    val pluginVersion: String?,
    val verboseLogging: Boolean,
    val adUnits: List<Config.AdUnit>,
    val adUnitFeatures: Map<String, Features>,
    val networks: List<NetworkRow>,
    val hasConsentData: Boolean,
    val cmpName: String?,
    val hasTcfConsent: Boolean,
    val hasGppData: Boolean,
    val gppSectionIds: List<Int>?,
    val manualHasUserConsent: Boolean?,
    val manualDoNotSell: Boolean?,
    val testModeEnabled: Boolean,
    val forceTestMode: Boolean?,
) {
    /**
     * Keeps the order of networks, which the builder produces in AdNetwork declaration order.
     */
    fun networksIn(bucket: Bucket): List<NetworkRow> = networks.filter { it.bucket == bucket }

    enum class Bucket { Incomplete, Complete, Missing, NotConfigured }

    /** What an ad unit has on; null where the server did not say. */
    data class Features(
        val arbiterEnabled: Boolean?,
        val postBidEnabled: Boolean?,
        val adCacheEnabled: Boolean?,
        val preloadEnabled: Boolean?,
        val cacheTtlMs: Long?,
        val maxConcurrentLoads: Int?,
    )

    /**
     * A Complete row always has a null reason, while NotConfigured and Missing rows may still
     * carry InitFailed, because networkRow checks a failed init before everything else.
     */
    data class NetworkRow(
        val network: AdNetwork,
        val bucket: Bucket,
        val isBuiltInRenderer: Boolean,
        val incompleteReason: IncompleteReason?,
        val metadata: AdapterMetadata?,
        val compatibility: AdapterCompatibility?,
        val sharedAdapterWith: AdNetwork?,
        val initStatus: AdapterInitStatus,
        val adTypes: List<AdType>,
    ) {
        enum class IncompleteReason { InitFailed, NoAdFormats, InitializerMissing }
    }
}

/** The key that names a network to the network detail screen. */
internal fun AdNetwork.debuggerKey(): String = networkName

internal class DebuggerSnapshotBuilder(private val buildInfoProvider: BuildInfoProvider) {

    /**
     * The caller supplies the consent and privacy values already read; this method reads only the
     * device info from buildInfoProvider and the SDK version constant.
     */
    fun build(
        config: Config,
        adapterReadiness: AdapterReadinessRegistry,
        adapterFactories: AdapterFactories,
        pluginVersion: String?,
        adapters: List<AdapterMetadata>,
        appInfo: AppInfo?,
        cmpSdkId: Int?,
        hasTcString: Boolean,
        hasGppString: Boolean,
        gppSid: String?,
        hasUserConsent: Boolean?,
        isDoNotSell: Boolean?,
        verboseLogging: Boolean,
        forceDebugTestModeOnNextLaunch: Boolean?,
    ): DebuggerSnapshot {
        // Installed adapters keyed by network; if two metadata entries name the same network, the
        // later one wins.
        val installed = adapters.associateBy { it.network }
        return DebuggerSnapshot(
            appInfo = appInfo,
            device = buildInfoProvider(),
            accountName = config.accountName,
            accountId = config.accountId,
            sdkVersion = CXSdk.SDK_VERSION,
            pluginVersion = pluginVersion,
            verboseLogging = verboseLogging,
            adUnits = config.adUnits.values.toList(),
            // Parking unshown fills is one switch for all ad units.
            adUnitFeatures = config.adUnits.keys.associateWith { id ->
                val set = config.adUnitFeatures[id]
                // For an id with no per-unit settings every field but adCacheEnabled is null,
                // matching the Features rule that null means the server did not say.
                DebuggerSnapshot.Features(
                    arbiterEnabled = set?.arbiterEnabled,
                    postBidEnabled = set?.postBidEnabled,
                    adCacheEnabled = config.deviceConfig.fillCacheEnabled,
                    preloadEnabled = set?.preloadEnabled,
                    cacheTtlMs = set?.cacheTtlMs,
                    maxConcurrentLoads = set?.maxConcurrentLoads,
                )
            },
            networks = AdNetwork.entries.mapNotNull { network ->
                networkRow(network, config, installed, adapterReadiness, adapterFactories)
            },
            hasConsentData = hasTcString || hasGppString,
            // The CMP's registered id is all the device holds of it.
            cmpName = cmpSdkId?.let { "CMP ID $it" },
            hasTcfConsent = hasTcString,
            hasGppData = hasGppString,
            // The platform writes the section ids "_"-separated, e.g. "2_7".
            gppSectionIds = gppSid?.split('_')?.mapNotNull { it.trim().toIntOrNull() },
            manualHasUserConsent = hasUserConsent,
            manualDoNotSell = isDoNotSell,
            testModeEnabled = config.testMode,
            forceTestMode = forceDebugTestModeOnNextLaunch,
        )
    }

    /**
     * A network is listed when the config names it or its adapter is installed; the SDK's own
     * renderer always is. Configured without an adapter is Missing, installed but not configured
     * is NotConfigured, and a configured adapter that failed, has no initializer or serves no
     * format is Incomplete.
     */
    private fun networkRow(
        network: AdNetwork,
        config: Config,
        installed: Map<AdNetwork, AdapterMetadata>,
        readiness: AdapterReadinessRegistry,
        factories: AdapterFactories,
    ): DebuggerSnapshot.NetworkRow? {
        val builtIn = network == AdNetwork.CloudX
        val configured = network in config.bidders
        val metadata = installed[network]
        // Example: an installed adapter for a network absent from config.bidders passes this check
        // and later becomes NotConfigured, while a network that is neither configured nor
        // installed is dropped unless it is CloudX.
        if (!builtIn && !configured && metadata == null) return null
        val status = readiness.status(network)
        val adTypes = factories.adTypesOf(network)
        // Failed init is checked first, so it is the reason even for built-in, unconfigured or
        // adapter-less networks; the other reasons apply only to a configured, non-built-in
        // network with installed metadata.
        val reason = when {
            status == AdapterInitStatus.Failed -> DebuggerSnapshot.NetworkRow.IncompleteReason.InitFailed
            builtIn || !configured || metadata == null -> null
            // Checked before formats, so a configured adapter that lacks both an initializer and
            // any format reports InitializerMissing.
            network !in factories.initializers -> DebuggerSnapshot.NetworkRow.IncompleteReason.InitializerMissing
            adTypes.isEmpty() -> DebuggerSnapshot.NetworkRow.IncompleteReason.NoAdFormats
            else -> null
        }
        // Order matters: the built-in renderer is never NotConfigured or Missing, and being
        // unconfigured outranks a missing adapter, so an unconfigured network whose init failed
        // lands in NotConfigured with reason InitFailed.
        val bucket = when {
            builtIn -> if (reason == null) DebuggerSnapshot.Bucket.Complete else DebuggerSnapshot.Bucket.Incomplete
            !configured -> DebuggerSnapshot.Bucket.NotConfigured
            metadata == null -> DebuggerSnapshot.Bucket.Missing
            reason != null -> DebuggerSnapshot.Bucket.Incomplete
            else -> DebuggerSnapshot.Bucket.Complete
        }
        // Only an unconfigured network with a known package prefix is matched; it names the first
        // configured network, other than itself, whose adapter package has the same prefix.
        val prefix = network.toAdapterPackagePrefix()
        return DebuggerSnapshot.NetworkRow(
            network = network,
            bucket = bucket,
            isBuiltInRenderer = builtIn,
            incompleteReason = reason,
            metadata = metadata,
            compatibility = metadata?.compatibilityWith(CXSdk.SDK_VERSION),
            // Another configured network that the same adapter package serves.
            sharedAdapterWith = if (configured || prefix == null) null else config.bidders.keys.firstOrNull {
                it != network && it.toAdapterPackagePrefix() == prefix
            },
            initStatus = status,
            adTypes = adTypes,
        )
    }

    /**
     * A network held in the banner factories counts for both Banner and MREC, and the formats are
     * always listed in this fixed order.
     */
    private fun AdapterFactories.adTypesOf(network: AdNetwork): List<AdType> = buildList {
        if (network in banners) addAll(listOf(AdType.AdView.Banner, AdType.AdView.MREC))
        if (network in interstitials) add(AdType.Interstitial)
        if (network in rewardedAds) add(AdType.Rewarded)
        if (network in appOpens) add(AdType.AppOpen)
        if (network in nativeAds) add(AdType.Native)
    }
}
