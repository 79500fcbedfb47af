package io.cloudx.sdk.internal.ads.coordinator

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.PublisherTargeting
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.TransferableFillWrapper
import io.cloudx.sdk.internal.common.service.BackgroundMark
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job

/** A fill parked in its ad unit's coordinator: loaded ([Loaded]) or still loading ([InFlight]). */
internal sealed class FillEntry(
    val wrapper: TransferableFillWrapper,
    val auctionContext: TelemetryAuctionContext,
    val auctionPayload: String,
    val bidPayload: String,
    val auctionId: String,
    /** elapsedRealtime of the fill's creation; its TTL counts from here. */
    val createdAt: Long,
    val ttlMs: Long,
    /** "preload" for an auto-preload, "preserved" for the fill of a destroyed ad. */
    val source: String,
    val bidDeadlineBinding: Boolean,
    val mediatorAttemptPayload: String?,
    val adType: AdType,
    val originatingActivity: Activity?,
) {
    @Volatile
    var heldSince: BackgroundMark? = null

    private val commitDebited = AtomicBoolean(false)

    /** True once only: the first caller may take back this fill's preload commit. */
    fun claimCommitDebit(): Boolean = commitDebited.compareAndSet(false, true)

    class Loaded(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        val trackExpiry: ((TelemetryMetric.AdExpired.Source) -> Unit)?,
        source: String,
        bidDeadlineBinding: Boolean,
        val winningBidderWireName: String?,
        mediatorAttemptPayload: String?,
        val fillOrigin: String?,
        adType: AdType,
        val adOrigin: AdOrigin,
        originatingActivity: Activity? = null,
    ) : FillEntry(
        wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs, source,
        bidDeadlineBinding, mediatorAttemptPayload, adType, originatingActivity,
    )

    class InFlight(
        wrapper: TransferableFillWrapper,
        auctionContext: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        auctionId: String,
        createdAt: Long,
        ttlMs: Long,
        source: String,
        adType: AdType,
        val pendingLoad: Job,
    ) : FillEntry(
        wrapper, auctionContext, auctionPayload, bidPayload, auctionId, createdAt, ttlMs, source,
        false, null, adType, null,
    )
}

/** Runs one preload of an ad unit. */
internal fun interface PreloadLoader {
    suspend fun load(): PreloadOutcome
}

internal sealed class PreloadOutcome {
    data class Loaded(val entry: FillEntry.Loaded) : PreloadOutcome()

    object Failed : PreloadOutcome()
}

/** Whether an impression may start a preload of its ad unit. */
internal data class PreloadConfig(
    val globalEnabled: Boolean,
    val adUnitEnabled: Boolean,
    val cacheEnabled: Boolean,
    val commitRateFloorPct: Int,
    private val publisherExtras: () -> Map<String, Any?>,
) {
    /** Loads the app targets itself are not preloaded: they would carry other targeting. */
    fun hasPublisherTargeting(): Boolean = publisherExtras().isNotEmpty() ||
        PublisherTargeting.appKeyValues.isNotEmpty() || PublisherTargeting.userKeyValues.isNotEmpty()
}

/** An ad unit's settings as the live config has them at the moment of reading. */
internal data class AdUnitLiveSettings(val preloadConfig: PreloadConfig, val showConfirmationTimeoutMs: Long) {
    companion object {
        /**
         * Reads [adUnit]'s settings from the current config on each call; [prerenderOnLoad] says
         * whether the format preloads at all (the full-screen ones do).
         */
        fun reader(
            configStore: ConfigStore,
            adUnit: Config.AdUnit,
            prerenderOnLoad: Boolean,
            pubBidRequestExtrasProvider: () -> Map<String, Any?> = { emptyMap() },
        ): () -> AdUnitLiveSettings = {
            val config = configStore.current.config
            AdUnitLiveSettings(
                PreloadConfig(
                    globalEnabled = config.deviceConfig.preloadEnabled,
                    adUnitEnabled = prerenderOnLoad && adUnit.id in config.preloadAdUnitIds,
                    cacheEnabled = config.deviceConfig.fillCacheEnabled,
                    commitRateFloorPct = config.deviceConfig.preloadCommitRateFloorPct,
                    publisherExtras = pubBidRequestExtrasProvider,
                ),
                config.deviceConfig.showConfirmationTimeoutMs,
            )
        }
    }
}

/** One coordinator per ad unit, for the process; parking follows the live config's cache flag. */
internal object AdUnitCoordinators {
    private val coordinators = ConcurrentHashMap<String, AdUnitCoordinator>()

    fun forAdUnit(adUnitId: String): AdUnitCoordinator = coordinators.getOrPut(adUnitId) {
        AdUnitCoordinator(adUnitId, cacheEnabledProvider = {
            CXSdk.instanceOrNull?.sdkContext?.configStore?.current?.config?.deviceConfig?.fillCacheEnabled == true
        })
    }
}

/** Tells the app's process, by broadcast, where each fill of an ad unit came from. */
internal class BroadcastFillSourceNotifier(context: Context) {
    private val appContext = context.applicationContext ?: context

    fun notifyFillSource(adUnitId: String, source: String) {
        appContext.sendBroadcast(
            Intent(ACTION_FILL_SOURCE).setPackage(appContext.packageName)
                .putExtra("adUnitId", adUnitId).putExtra("source", source),
        )
    }

    companion object {
        const val ACTION_FILL_SOURCE = "io.cloudx.sdk.FILL_SOURCE"
    }
}
