/*
 * Tries an auction's bids in order, loading each through the loader until one loads and is not
 * blocked by the ad-quality gate. Each attempt is timed and tracked, with gate wait time taken out
 * of the reported duration. Failed or gate-blocked bids collect in a losing list, and their errors
 * are reported per bid. On success the winner, the earlier losers and the bids ranked after it are
 * reported before the loaded ad returns with winner telemetry attached. Otherwise a failure is
 * built from the last error seen.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXAdQualityVerdict
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.common.service.AppBackgroundLatch
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive

import kotlin.time.measureTimedValue

internal suspend fun <T : AdWrapper> CXAdLoader<T>.loadWinner(
    auction: Auction,
): CXResult<LoadedAd<T>> = coroutineScope {
    val bids = auction.bids
    if (bids.isEmpty()) {
        // An empty auction fails at once, with nothing loaded or tracked.
        return@coroutineScope CloudXErrorCode.NO_FILL.toFailure("No bids to load")
    }

    // Taken before the first load, so the winner's telemetry covers all attempts, including failed
    // ones.
    val loadStartMark = AppBackgroundLatch.mark()
    var lastError: CloudXError? = null
    var earlyTerminate = false

    // Bids that failed to load or were blocked by the ad-quality gate.
    val losingBids = mutableListOf<Bid>()

    for ((index, bid) in bids.withIndex()) {

        // Throws if the caller was cancelled, so no further bid starts loading.
        ensureActive()

        val (createAndLoadAdapterResponse, loadDuration) = measureTimedValue {
            createAndLoadAdapter(auction, bid)
        }

        val adLoadResult = createAndLoadAdapterResponse.result

        // The reported load time leaves out the time spent waiting on the gate.
        trackAdapterLoad(
            auction,
            bid,
            loadDurationExcludingGate(loadDuration, createAndLoadAdapterResponse.gateWaitMs),
            adLoadResult.failureOrNull(),
            remainingLoadBudgetMs(auction, createAndLoadAdapterResponse.gateWaitMs),
        )

        if (adLoadResult is CXResult.Success) {
            val loadedAd = adLoadResult.value
            logger.i("Loaded: ${bid.adNetwork.networkName} (rank=${bid.rank})")

            // Without a gate provider every loaded ad is allowed.
            val verdict = if (adQualityGateProvider() == null) {
                CloudXAdQualityVerdict.Allowed
            } else {
                evaluateAdQuality(loadedAd, auction, bid)
            }
            if (verdict !is CloudXAdQualityVerdict.Blocked) {
                // Bids after the winner were never tried; with three bids and a winner at index 0,
                // the last two are passed on as losers.
                val losers = bids.drop(index + 1)
                registerBidOutcomes(auction, bid, losingBids, losers)
                val telemetry = notifyWinner(auction, bid, loadStartMark)
                notifyLosers(auction, losers)
                return@coroutineScope loadedAd.copy(telemetry = telemetry).toSuccess()
            }

            logger.i("Ad-quality blocked: ${bid.adNetwork.networkName} (${verdict.reason})")
            // The holder is told before the wrapper is destroyed; after that the loop goes on to
            // the next bid.
            AdQualityGateHolder.notifyDestroyed(loadedAd.wrapper)
            loadedAd.wrapper.destroy()
            losingBids += bid

            val blockedError = CloudXErrorCode.AD_QUALITY_BLOCKED.toCloudXError(verdict.reason)
            lastError = blockedError

            // Treat gate-block as a load failure.
            notifyBidError(auction, bid, blockedError)
        }

        if (adLoadResult is CXResult.Failure) {
            val error = adLoadResult.error
            logger.w("Failed: ${bid.adNetwork.networkName} (rank=${bid.rank})")
            lastError = error
            losingBids += bid
            notifyBidError(auction, bid, error)

            // A failed AppLovin waterfall load that already reached the network
            // ends the waterfall; the remaining bids are reported as losers.
            if (bid.adNetwork == AdNetwork.AppLovinWaterfall && createAndLoadAdapterResponse.networkRequestStarted) {
                notifyLosers(auction, bids.drop(index + 1))
                earlyTerminate = true
            }
        }

        // Stops here, since the remaining bids were already reported as losers.
        if (earlyTerminate) break
    }

    val failureError = lastError
    // This reads as (size != 1 and not early-terminated) or no error. Three bids that all fail
    // give the generic NO_FILL. One failing bid, or an AppLovin early stop, returns its own last
    // error.
    if (bids.size != 1 && !earlyTerminate || failureError == null) {
        return@coroutineScope CloudXErrorCode.NO_FILL.toFailure("No fill - all ${bids.size} candidates failed to load")
    }
    failureError.toFailure()
}
