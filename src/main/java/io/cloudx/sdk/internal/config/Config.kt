/*
 * Defines the app's config model and parses the config server's JSON into it. jsonToConfig wraps
 * toConfig and turns any exception into a failed result. toConfig fills every missing setting with
 * a default and reads the adUnits array twice: once for each unit's raw feature flags and once for
 * the typed ad units. It also builds the bidders, mediators and metrics settings. Small helpers
 * read optional keys as null, and initData objects become Bundles.
 */
package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.initialization.AdapterMetadata
import io.cloudx.sdk.internal.mediator.MediatorMetadata
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlock
import org.json.JSONObject

/**
 * The server's tokenStrategy string has to match a constant name exactly. Any other value makes
 * valueOf throw, so the whole config fails; an absent value means AFTER_INIT.
 */
internal enum class TokenStrategy {
    /** The bid token is collected once the adapter is initialized; init waits for it up to its soft timeout. */
    AFTER_INIT,

    /** The bid token is collected as the adapter's init starts; init does not wait for the adapter. */
    ON_INIT_START,
}

/** What the SDK sends to get its config. */
internal data class ConfigRequest(
    val id: String,
    val sdk: SDKBlock,
    val privacy: PrivacyBlock,
    val adapterMetadata: List<AdapterMetadata>,
    val mediatorMetadata: List<MediatorMetadata>,
    val forceTestMode: Boolean?,
)

/** A config revision; a higher [version] is newer, and 0 means the server gave none. */
internal data class ConfigRevision(val version: Long) {
    fun isZero(): Boolean = version == 0L

    /**
     * The comparison is strict: revision 5 is behind 7, but 7 is not behind 7. A zero revision is
     * behind any positive one.
     */
    fun isBehind(other: ConfigRevision): Boolean = version < other.version
}

/** The app's config, as the config server answers for its app key. */
internal data class Config(
    val rawJson: String? = null,
    val serverTimeMs: Long?,
    val configRevision: ConfigRevision,
    val accountId: String?,
    val accountName: String?,
    val testMode: Boolean,
    val deviceConfig: DeviceConfig,
    val rewardOnGrantEnabled: Boolean,
    val inSessionConfigApplyEnabled: Boolean,
    val bidders: Map<AdNetwork, Bidder>,
    val mediators: List<Mediator>,
    val adUnits: Map<String, AdUnit>,
    val auctionEndpointUrl: String?,
    val eventsEndpointUrl: String?,
    val metricsEndpointUrl: String?,
    val metricsConfig: TelemetryMetricsConfig,
    val configTelemetryPayload: String,
    val preloadAdUnitIds: Set<String> = emptySet(),
    /** Each ad unit's features as the server set them, by ad unit id; a feature it left out is null. */
    val adUnitFeatures: Map<String, AdUnitFeatures> = emptyMap(),
) {
    data class AdUnitFeatures(
        val arbiterEnabled: Boolean?,
        val postBidEnabled: Boolean?,
        val preloadEnabled: Boolean?,
        val cacheTtlMs: Long?,
        val maxConcurrentLoads: Int?,
    )

    /**
     * When deviceConfig is absent, the parser sets every flag to false except
     * inlineVideoMuteEnabled, which it defaults to true.
     */
    data class DeviceConfig(
        val cachedInitEnabled: Boolean,
        val optimisticLoadingEnabled: Boolean,
        val omidInlineVideoEnabled: Boolean,
        val inlineVideoMuteEnabled: Boolean,
        /** Auto-preload after an impression, for ad units that allow it ([preloadAdUnitIds]). */
        val preloadEnabled: Boolean = false,
        /** Whether an unshown fill may be parked for a later load of its ad unit. */
        val fillCacheEnabled: Boolean = false,
        /** Preload turns itself off for an ad unit whose preloads get shown less often than this. */
        val preloadCommitRateFloorPct: Int = 0,
        /** How long a shown ad may take to confirm its display. */
        val showConfirmationTimeoutMs: Long = 10_000L,
    )

    /** A bidding network: the adapter's init data, and how its init and tokens are timed ([hot]). */
    data class Bidder(val initData: Bundle?, val hot: BidderHotView) {
        /**
         * These getters forward to hot, so callers need not reach into the hot view.
         */
        val tokenStrategy: TokenStrategy get() = hot.tokenStrategy
        val softInitTimeoutMs: Long get() = hot.softInitTimeoutMs
    }

    /** An external mediator to initialize; its init is cut off after [hardInitTimeoutMs] when set. */
    data class Mediator(val mediatorName: String, val hardInitTimeoutMs: Long?, val initData: Bundle)

    /** The mediators to try, in order, for an ad unit that is served through them. */
    data class LoadPlan(val attempts: List<MediatorAttempt>)

    data class MediatorAttempt(val mediatorName: String, val mediatorAdUnitId: String)

    /**
     * Every ad unit carries the same load timings and optional load plan. toAdUnit picks the
     * subclass from the JSON "type" string.
     */
    sealed class AdUnit {
        abstract val id: String
        abstract val name: String
        abstract val bidResponseTimeoutMillis: Long
        abstract val adapterLoadTimeoutMillis: Long
        abstract val bidRequestMaxRetries: Int
        abstract val loadPlan: LoadPlan?

        sealed class AdView : AdUnit() {
            abstract val refreshRateMillis: Int
            abstract val autoRefreshDisabled: Boolean

            data class Banner(
                override val id: String,
                override val name: String,
                override val bidResponseTimeoutMillis: Long,
                override val adapterLoadTimeoutMillis: Long,
                override val bidRequestMaxRetries: Int,
                override val loadPlan: LoadPlan?,
                override val refreshRateMillis: Int,
                override val autoRefreshDisabled: Boolean,
            ) : AdView()

            // MREC has exactly the same fields as Banner; only the type string tells them apart.
            data class MREC(
                override val id: String,
                override val name: String,
                override val bidResponseTimeoutMillis: Long,
                override val adapterLoadTimeoutMillis: Long,
                override val bidRequestMaxRetries: Int,
                override val loadPlan: LoadPlan?,
                override val refreshRateMillis: Int,
                override val autoRefreshDisabled: Boolean,
            ) : AdView()
        }

        data class Interstitial(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Long,
            override val adapterLoadTimeoutMillis: Long,
            override val bidRequestMaxRetries: Int,
            override val loadPlan: LoadPlan?,
        ) : AdUnit()

        data class AppOpen(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Long,
            override val adapterLoadTimeoutMillis: Long,
            override val bidRequestMaxRetries: Int,
            override val loadPlan: LoadPlan?,
        ) : AdUnit()

        /**
         * reward is null when the unit's JSON has no reward object. A reward object that lacks
         * label or amount fails the whole config.
         */
        data class Rewarded(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Long,
            override val adapterLoadTimeoutMillis: Long,
            override val bidRequestMaxRetries: Int,
            override val loadPlan: LoadPlan?,
            val reward: CloudXReward?,
        ) : AdUnit()

        data class Native(
            override val id: String,
            override val name: String,
            override val bidResponseTimeoutMillis: Long,
            override val adapterLoadTimeoutMillis: Long,
            override val bidRequestMaxRetries: Int,
            override val loadPlan: LoadPlan?,
        ) : AdUnit()
    }
}

/**
 * One logger shared by the parser functions below, which use it for skipped bidders and ad units.
 */
private val logger = CXLogger.forComponent("ConfigParser")

/**
 * Parses the config server's answer. Bidders of networks the SDK does not know and ad units of
 * unknown types are skipped; anything malformed fails the whole config.
 */
internal fun jsonToConfig(json: String): CXResult<Config> = try {
    // A successful parse leaves rawJson null, because toConfig never sets it.
    JSONObject(json).toConfig().toSuccess()
} catch (e: Exception) {
    // JSONException for bad JSON, IllegalArgumentException for an unknown token strategy.
    CloudXErrorCode.INTERNAL_ERROR.toFailure("Malformed config: ${e.message}", e)
}

private fun JSONObject.toConfig(): Config {
    // A missing deviceConfig is replaced by an empty object, so every device flag takes its
    // default.
    val device = optJSONObject("deviceConfig") ?: JSONObject()
    // The feature map is built before ad units are filtered by type, so it also holds units that
    // toAdUnit later drops. Duplicate ids keep the last entry. maxConcurrentLoads is read as a
    // Long and truncated to Int.
    val features = objects("adUnits").associate { unit ->
        unit.getString("id") to Config.AdUnitFeatures(
            arbiterEnabled = unit.optBooleanOrNull("arbiterEnabled"),
            postBidEnabled = unit.optBooleanOrNull("postBidEnabled"),
            preloadEnabled = unit.optBooleanOrNull("preloadEnabled"),
            cacheTtlMs = unit.optLongOrNull("cacheTtlMs"),
            maxConcurrentLoads = unit.optLongOrNull("maxConcurrentLoads")?.toInt(),
        )
    }
    // Missing metrics settings fall back to a 60 s send interval, a queue of 300 and a sample rate
    // of 1.0.
    val metrics = optJSONObject("metrics") ?: JSONObject()
    // preloadAdUnitIds holds only units whose preloadEnabled is explicitly true; units that set it
    // to false or left it out are excluded.
    return Config(
        serverTimeMs = optLongOrNull("serverTimeMs"),
        configRevision = ConfigRevision(optLong("configRevision", 0L)),
        accountId = optStringOrNull("accountId"),
        accountName = optStringOrNull("accountName"),
        testMode = optBoolean("testMode", false),
        deviceConfig = Config.DeviceConfig(
            cachedInitEnabled = device.optBoolean("cachedInitEnabled", false),
            optimisticLoadingEnabled = device.optBoolean("optimisticLoadingEnabled", false),
            omidInlineVideoEnabled = device.optBoolean("omidInlineVideoEnabled", false),
            inlineVideoMuteEnabled = device.optBoolean("inlineVideoMuteEnabled", true),
            preloadEnabled = device.optBoolean("preloadEnabled", false),
            fillCacheEnabled = device.optBoolean("fillCacheEnabled", false),
            preloadCommitRateFloorPct = device.optInt("preloadCommitRateFloorPct", 0),
            showConfirmationTimeoutMs = device.optLong("showConfirmationTimeoutMs", 10_000L),
        ),
        rewardOnGrantEnabled = optBoolean("rewardOnGrantEnabled", false),
        inSessionConfigApplyEnabled = optBoolean("inSessionConfigApplyEnabled", false),
        bidders = objects("bidders").mapNotNull { bidder ->
            val name = bidder.getString("network")
            // A bidder of an unknown network is logged and skipped; it does not fail the config.
            val network = AdNetwork.fromName(name) ?: run {
                logger.w("Skipping bidder of unknown network: $name")
                return@mapNotNull null
            }
            // If two bidders name the same network, toMap keeps the later one.
            network to Config.Bidder(
                initData = bidder.optJSONObject("initData")?.toBundle(),
                hot = BidderHotView(
                    softInitTimeoutMs = bidder.optLong("softInitTimeoutMs", 3_000L),
                    bidRequestExtrasTimeoutMs = bidder.optLong("bidRequestExtrasTimeoutMs", 500L),
                    tokenStrategy = TokenStrategy.valueOf(bidder.optString("tokenStrategy", "AFTER_INIT")),
                    tokenMaxAgeMs = bidder.optLong("tokenMaxAgeMs", 0L),
                    connectorRevenueEnabled = bidder.optBoolean("connectorRevenueEnabled", false),
                ),
            )
        }.toMap(),
        mediators = objects("mediators").map {
            // Mediators keep the server's order. A mediator without initData gets an empty Bundle.
            Config.Mediator(
                mediatorName = it.getString("mediatorName"),
                hardInitTimeoutMs = it.optLongOrNull("hardInitTimeoutMs"),
                initData = it.optJSONObject("initData")?.toBundle() ?: Bundle(),
            )
        },
        adUnits = objects("adUnits").mapNotNull { it.toAdUnit() }.associateBy { it.id },
        auctionEndpointUrl = optStringOrNull("auctionEndpointUrl"),
        eventsEndpointUrl = optStringOrNull("eventsEndpointUrl"),
        metricsEndpointUrl = metrics.optStringOrNull("endpointUrl"),
        metricsConfig = TelemetryMetricsConfig(
            sendIntervalSeconds = metrics.optLong("sendIntervalSeconds", 60L),
            maxQueueSize = metrics.optInt("maxQueueSize", 300),
            sampleRate = metrics.optDouble("sampleRate", 1.0),
            metrics = metrics.optJSONObject("metrics")?.let { names ->
                names.keys().asSequence().associateWith { name ->
                    TelemetryMetricConfig(names.getJSONObject(name).optDouble("sampleRate", 1.0))
                }
            }.orEmpty(),
        ),
        configTelemetryPayload = optString("configTelemetryPayload", ""),
        preloadAdUnitIds = features.filterValues { it.preloadEnabled == true }.keys,
        adUnitFeatures = features,
    )
}

/**
 * Returns null for an unknown type, so the caller's mapNotNull drops that unit. A missing id or
 * type throws and fails the whole config.
 */
private fun JSONObject.toAdUnit(): Config.AdUnit? {
    val id = getString("id")
    // The name defaults to the id.
    val name = optString("name", id)
    // The defaults are a 3 s bid response timeout, a 5 s adapter load timeout and no retries.
    val bidTimeout = optLong("bidResponseTimeoutMillis", 3_000L)
    val loadTimeout = optLong("adapterLoadTimeoutMillis", 5_000L)
    val retries = optInt("bidRequestMaxRetries", 0)
    // The load plan is null when absent, and its attempts keep the server's order. An attempt
    // missing either field fails the config.
    val plan = optJSONObject("loadPlan")?.let { plan ->
        Config.LoadPlan(plan.objects("attempts").map {
            Config.MediatorAttempt(it.getString("mediatorName"), it.getString("mediatorAdUnitId"))
        })
    }
    val refresh = optInt("refreshRateMillis", 30_000)
    val noRefresh = optBoolean("autoRefreshDisabled", false)
    // The type is lowercased before matching, so "Banner" and "BANNER" both select a banner.
    // App-open units must be spelled "app_open".
    return when (val type = getString("type").lowercase()) {
        "banner" -> Config.AdUnit.AdView.Banner(id, name, bidTimeout, loadTimeout, retries, plan, refresh, noRefresh)
        "mrec" -> Config.AdUnit.AdView.MREC(id, name, bidTimeout, loadTimeout, retries, plan, refresh, noRefresh)
        "interstitial" -> Config.AdUnit.Interstitial(id, name, bidTimeout, loadTimeout, retries, plan)
        "app_open" -> Config.AdUnit.AppOpen(id, name, bidTimeout, loadTimeout, retries, plan)
        "rewarded" -> Config.AdUnit.Rewarded(
            id, name, bidTimeout, loadTimeout, retries, plan,
            optJSONObject("reward")?.let { CloudXReward(it.getString("label"), it.getInt("amount")) },
        )
        "native" -> Config.AdUnit.Native(id, name, bidTimeout, loadTimeout, retries, plan)
        else -> {
            logger.w("Skipping ad unit $id of unknown type: $type")
            null
        }
    }
}

/**
 * A missing or null array gives an empty list. An entry that is not an object throws.
 */
private fun JSONObject.objects(key: String): List<JSONObject> {
    val array = optJSONArray(key) ?: return emptyList()
    return List(array.length()) { array.getJSONObject(it) }
}

/**
 * isNull is true both for a missing key and for an explicit JSON null, so both give null. A
 * present value that cannot be read as a long throws.
 */
private fun JSONObject.optLongOrNull(key: String): Long? = if (isNull(key)) null else getLong(key)

/**
 * Uses the same null rule as optLongOrNull.
 */
private fun JSONObject.optBooleanOrNull(key: String): Boolean? = if (isNull(key)) null else getBoolean(key)

private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else getString(key)

/** Server extras are strings, numbers and booleans; nested values are kept as their JSON text. */
private fun JSONObject.toBundle(): Bundle = Bundle().also { bundle ->
    keys().forEach { key ->
        when (val value = get(key)) {
            is Boolean -> bundle.putBoolean(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Double -> bundle.putDouble(key, value)
            // Keys holding JSON null are left out of the Bundle. For example, {"a":null,"b":2}
            // yields a Bundle with only b, stored as an Int.
            JSONObject.NULL -> Unit
            else -> bundle.putString(key, value.toString())
        }
    }
}
