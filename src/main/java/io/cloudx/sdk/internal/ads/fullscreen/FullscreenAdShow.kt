/*
 * Shows a loaded fullscreen ad and turns the wrapper's event stream into listener callbacks,
 * telemetry and quality-gate notices. A collector subscribes to the events before show() is
 * called. Four paths can end the show: a Hide event, an Error event, an exception thrown by
 * show(), or a display-confirmation timeout. The first of them to run sets a local flag, destroys
 * the loaded ad, records the outcome and completes a deferred. The function waits on that
 * deferred, then cancels the watchdog and the collector. The manager's showDisplayed and
 * hideDelivered flags are shared with the rest of the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.ads.AdOrigin
import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.withPlacement
import io.cloudx.sdk.toCloudXError

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Shows an already loaded fullscreen ad and suspends until it is hidden
 * or its display has failed.
 */
internal suspend fun CoroutineScope.showAd(
    manager: FullscreenAdManager<*, *>,
    loadedAd: LoadedAd<*>,
    placement: String?,
    activity: Activity,
    customData: String?,
) {
    val ad = loadedAd.wrapper as FullscreenAdWrapper
    // This placement-tagged ad is what the listener receives on the throw and timeout failure
    // paths, where no adapter event supplies an ad.
    val showAd = loadedAd.ad.withPlacement(placement)
    val done = CompletableDeferred<Unit>()
    val displayed = CompletableDeferred<Unit>()
    // Whichever terminal path sets this first does the cleanup and notifies the listener; every
    // later path skips its block.
    var terminalHandled = false
    // Set only by Impression events; the expiry check in the Error branch reads it.
    var impressed = false

    // UNDISPATCHED runs the collector right away, up to its first suspension, so it is subscribed
    // before ad.show below. Events emitted during show could otherwise be missed if the flow does
    // not replay them.
    val eventJob = launch(start = CoroutineStart.UNDISPATCHED) {
        ad.event.collect { rawEvent ->
            when (val event = manager.tryHandleCurrentEvent(rawEvent)) {
                is FullscreenAdEvent.Show -> {
                    // Completing this lets the watchdog's await return before the timeout.
                    displayed.complete(Unit)
                    manager.showDisplayed = true
                    manager.recordMethodShow(
                        telemetry = loadedAd.telemetry,
                        winningBidderWireName = loadedAd.winningBidderWireName,
                    )
                    manager.recordAdapterVisible(loadedAd.telemetry)
                    manager.listener?.onAdDisplayed(event.ad)
                    AdQualityGateHolder.notifyDisplayed(loadedAd.wrapper)
                }

                is FullscreenAdEvent.Click -> {
                    manager.listener?.onAdClicked(event.ad)
                    AdQualityGateHolder.notifyClicked(loadedAd.wrapper)
                }

                is FullscreenAdEvent.Hide -> {
                    // A Hide that comes after an Error, a throw or a timeout has already ended the
                    // show does nothing.
                    if (!terminalHandled) {
                        terminalHandled = true
                        manager.recordAdapterClose("user_dismiss")
                        AdQualityGateHolder.notifyClosed(loadedAd.wrapper)
                        manager.destroyLastLoadedAd(loadedAd)

                        // This manager-level flag stops onAdHidden from being delivered twice for
                        // the same manager.
                        if (!manager.hideDelivered) {
                            manager.hideDelivered = true
                            manager.listener?.onAdHidden(event.ad)
                        }

                        done.complete(Unit)
                    }
                }

                is FullscreenAdEvent.RevenuePaid -> when (loadedAd.origin) {
                    AdOrigin.CLOUDX_AUCTION -> AdRevenueDispatcher.dispatch(
                        event.ad,
                        manager.revenueListener,
                    )

                    AdOrigin.EXTERNAL_MEDIATOR -> AdRevenueDispatcher.dispatchToAdListener(
                        event.ad,
                        manager.revenueListener,
                    )
                }

                is FullscreenAdEvent.Impression -> {
                    impressed = true
                    manager.showDisplayed = true
                    manager.coordinator.onImpression(
                        event.ad.networkName,
                        manager.liveSettingsReader().preloadConfig,
                    )
                }

                is FullscreenAdEvent.Error -> {
                    if (!terminalHandled) {
                        terminalHandled = true

                        // The wrapper reported expiry of an ad with a deadline
                        // before it was ever displayed or impressed.
                        val raceToZombie = event.error.code == CloudXErrorCode.ADAPTER_AD_EXPIRED
                            && ad.deadline != null
                            && !displayed.isCompleted
                            && !impressed
                            && !ad.didFireImpression
                        // This case reports an extra ShowPastDeadline expiry before the usual
                        // show-failure handling.
                        if (raceToZombie) {
                            manager.reportExpiry(
                                loadedAd.telemetry,
                                TelemetryMetric.AdExpired.Source.ShowPastDeadline,
                            )
                        }
                        manager.destroyLastLoadedAd(loadedAd)
                        manager.recordMethodShow(
                            telemetry = loadedAd.telemetry,
                            winningBidderWireName = loadedAd.winningBidderWireName,
                            error = event.error,
                        )
                        manager.recordAdapterClose("show_failure")
                        manager.listener?.onAdDisplayFailed(event.ad, event.error)
                        done.complete(Unit)
                    }
                }

                null -> Unit
            }
        }
    }

    try {
        // show() can fail in two ways: by emitting an Error event or by throwing. Throws are
        // handled here.
        ad.show(activity, placement, customData)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that cancelling the caller is not reported as a display
        // failure.
        throw e
    } catch (e: Exception) {
        manager.logger.e(message = "Unexpected exception from ad source show()", throwable = e)
        if (!terminalHandled) {
            terminalHandled = true
            manager.destroyLastLoadedAd(loadedAd)
            val terminalError = e.toCloudXError()
            manager.recordMethodShow(
                telemetry = loadedAd.telemetry,
                winningBidderWireName = loadedAd.winningBidderWireName,
                error = terminalError,
            )
            manager.recordAdapterClose("show_failure")
            manager.listener?.onAdDisplayFailed(showAd, terminalError)
            done.complete(Unit)
        }
    }

    // The timeout is read from live settings each time an ad is shown.
    val showTimeoutMs = manager.liveSettingsReader().showConfirmationTimeoutMs
    val showTimeoutJob = launch {
        // For example, with a 3000 ms timeout and no Show event by then, confirmed is null and
        // this path fails the show.
        val confirmed = withTimeoutOrNull(showTimeoutMs) { displayed.await() }
        if (confirmed == null) {
            if (!terminalHandled) {
                terminalHandled = true
                manager.destroyLastLoadedAd(loadedAd)

                val timeoutError = CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
                    "Ad did not confirm display within $showTimeoutMs ms."
                )

                manager.recordMethodShow(
                    telemetry = loadedAd.telemetry,
                    winningBidderWireName = loadedAd.winningBidderWireName,
                    error = timeoutError,
                )

                // Once this runs, a late Show still reaches the listener through the collector,
                // but a late Hide or Error is ignored.
                manager.listener?.onAdDisplayFailed(showAd, timeoutError)
                done.complete(Unit)
            }
        }
    }
    // Wait until the ad is hidden or its display has failed.
    done.await()
    // The ad reached a terminal state: stop the watchdog and the event collection.
    showTimeoutJob.cancel()
    // Cancelling the collector stops delivery of any later click or revenue events for this ad.
    eventJob.cancel()
}
