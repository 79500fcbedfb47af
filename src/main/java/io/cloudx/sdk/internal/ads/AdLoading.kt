package io.cloudx.sdk.internal.ads

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

/** An auction's answer: its bids, best first. */
internal data class Auction(
    val auctionId: String,
    val auctionPayload: String,
    val bids: List<io.cloudx.sdk.internal.bid.Bid>,
    val receivedAtElapsedRealtime: Long,
)

/** Loads ads of one ad unit: runs an auction and loads the winning bid's adapter. */
internal interface AdLoader<T : AdWrapper> {
    suspend fun load(
        loadStartTimeMs: Long = SystemClock.elapsedRealtime(),
        orchestrationId: String? = null,
    ): CXResult<LoadedAd<T>>

    /** Like [load], but may hand back the load still running when optimistic loading is on. */
    suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long): OptimisticOutcome<T>

    /** The latest auction's outcome, as the loader that ran it saw it. */
    val lastAuctionSnapshot: CXAdLoader.AuctionSnapshot

    fun clearAuctionDedup(auctionId: String)

    fun recordBidderRenderFailure(bidder: String?, error: CloudXError, latencyMs: Long)

    /** Gives up a loaded ad that will not be shown. */
    fun release(loadedAd: LoadedAd<T>)

    fun trackExpiry(telemetry: AdLoadTelemetry?, source: TelemetryMetric.AdExpired.Source)
}

internal sealed class OptimisticOutcome<T : AdWrapper> {
    /** The load ran to its end. */
    data class Blocking<T : AdWrapper>(val result: CXResult<LoadedAd<T>>) : OptimisticOutcome<T>()

    /** The load goes on in the background; its result arrives through [result]. */
    data class InFlight<T : AdWrapper>(val result: Deferred<CXResult<LoadedAd<T>>>) : OptimisticOutcome<T>()
}

internal enum class AdOrigin { CLOUDX_AUCTION, EXTERNAL_MEDIATOR }

/** What a won load's telemetry refers to: its auction, and the mediator attempt that served it, if any. */
internal data class AdLoadTelemetry(
    val auction: TelemetryAuctionContext?,
    val auctionPayload: String,
    val mediatorAttemptPayload: String? = null,
    val origin: String? = null,
)

/** A loaded ad: the wrapper that shows it and the ad as the app sees it. */
internal data class LoadedAd<T : AdWrapper>(
    val wrapper: T,
    val ad: CloudXAd,
    val telemetry: AdLoadTelemetry? = null,
    val origin: AdOrigin = AdOrigin.CLOUDX_AUCTION,
    val winningBidderWireName: String? = null,
)

internal interface LastErrorEvent {
    /** The latest error the ad reported after its load; null while there is none. */
    val lastErrorEvent: StateFlow<CloudXError?>
}

/** A loaded ad that may be parked, unshown, in its ad unit's coordinator and taken over later. */
internal interface TransferableFillWrapper : AdWrapper {
    val bidPayload: String
    val currentAdSnapshot: CloudXAd
    val didFireImpression: Boolean
    val deadline: BidDeadline?
    val viewContext: Context?
    val isDestroyed: Boolean
    val isTransferable: Boolean

    fun suspendRendering() {}

    fun resumeRendering() {}

    fun trackDestroyed(reason: String)
}

/**
 * Whether an adapter may still start its network request: the first [tryStart] claims the start,
 * and once [close]d every later one is refused, which completes [deniedStart].
 */
internal class NetworkRequestStartGate {
    val deniedStart = CompletableDeferred<CloudXError>()

    @Volatile
    var didStart = false
        private set

    @Volatile
    private var closed = false

    @Synchronized
    fun tryStart(): Boolean {
        if (closed) {
            deniedStart.complete(CloudXErrorCode.ADAPTER_TIMEOUT.toCloudXError("Network request start refused: the load was abandoned"))
            return false
        }
        didStart = true
        return true
    }

    @Synchronized
    fun close() {
        closed = true
    }
}

/** Hands out the start gates of waterfall bids, so that one waterfall request runs at a time. */
internal fun interface WaterfallRequestStartCoordinator {
    fun gateFor(bidId: String): NetworkRequestStartGate
}

/** A copy of an adapter's extra info, safe from later changes by the adapter. */
internal fun Bundle?.copyExtraInfo(): Bundle? = this?.let { Bundle(it) }

/** The load-time extra info overlaid by an event's own; null when both are. */
internal fun Bundle?.mergeEventExtraInfo(event: Bundle?): Bundle? {
    if (this == null) return event?.let { Bundle(it) }
    return Bundle(this).also { merged -> event?.let { merged.putAll(it) } }
}

/** The live config of one ad unit at load time; a failure when the unit is gone or of another type. */
internal data class AuctionLoadSnapshot(
    val adUnit: Config.AdUnit,
    val configPayload: String,
    val auctionEndpointUrl: String?,
) {
    val loadPlan: Config.LoadPlan? get() = adUnit.loadPlan

    companion object {
        fun from(configStore: ConfigStore, adUnitId: String, adType: AdType): CXResult<AuctionLoadSnapshot> {
            val config = configStore.current.config
            val adUnit = config.adUnits[adUnitId]
                ?: return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure("Ad unit $adUnitId is not in the config")
            if (!adUnit.isOf(adType)) {
                return CloudXErrorCode.ADAPTER_INVALID_CONFIGURATION.toFailure("Ad unit $adUnitId is not a ${adType.name} unit")
            }
            return AuctionLoadSnapshot(adUnit, config.configTelemetryPayload, config.auctionEndpointUrl).toSuccess()
        }

        private fun Config.AdUnit.isOf(adType: AdType): Boolean = when (adType) {
            AdType.AdView.Banner -> this is Config.AdUnit.AdView.Banner
            AdType.AdView.MREC -> this is Config.AdUnit.AdView.MREC
            AdType.Interstitial -> this is Config.AdUnit.Interstitial
            AdType.Rewarded -> this is Config.AdUnit.Rewarded
            AdType.AppOpen -> this is Config.AdUnit.AppOpen
            AdType.Native -> this is Config.AdUnit.Native
        }
    }
}
