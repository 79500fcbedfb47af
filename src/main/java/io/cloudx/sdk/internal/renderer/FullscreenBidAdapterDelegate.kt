package io.cloudx.sdk.internal.renderer

import android.app.Activity

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.bid.BidDeadline
import io.cloudx.sdk.internal.bid.bidDeadline
import io.cloudx.sdk.internal.common.service.TimeProviderService

import kotlin.time.Duration

/**
 * Bid-adapter delegate for fullscreen formats: it wraps a [FullscreenAd] and keeps only the
 * bid-adapter bookkeeping; the render/show logic stays in the underlying [FullscreenAd].
 *
 * The server-granted TTL is surfaced through [isAdReady] and [show] as a [BidDeadline]. When
 * [destroy] runs before [markTerminalDelivered] was called, [leakMetricName] is tracked.
 */
internal class FullscreenBidAdapterDelegate(
  private val rendererTelemetry: RendererTelemetry,
  private val fullscreenAd: FullscreenAd,
  private val leakMetricName: String,
  private val ttl: Duration,
  private val timeProviderService: TimeProviderService,
  private val bidReceivedAtElapsedRealtime: Long? = null,
) {

  @Volatile
  private var deadline: BidDeadline? = null

  @Volatile
  private var terminalDelivered = false

  @Volatile
  private var destroyed = false

  /** Starts the ad-lifetime deadline from the server-granted TTL. */
  fun markAdLoaded() {
    // Readiness exists only from here on. Before this, show returns ADAPTER_AD_NOT_READY and
    // isAdReady returns false.
    deadline = bidDeadline(bidReceivedAtElapsedRealtime, ttl, timeProviderService)
  }

  /** Records that a terminal outcome has been delivered, so [destroy] counts no leak. */
  fun markTerminalDelivered() {
    terminalDelivered = true
  }

  /** Loads the wrapped creative. */
  fun load() {
    fullscreenAd.load()
  }

  /**
   * Together with the destroyed flag, this makes destroy idempotent: a second call neither
   * re-tracks the leak nor destroys the ad twice.
   */
  @Synchronized
  fun destroy() {
    if (destroyed) return
    destroyed = true
    // Destroyed before any terminal outcome was delivered: count a leak.
    if (!terminalDelivered) rendererTelemetry.track(leakMetricName)
    clearAdLoaded()
    fullscreenAd.destroy()
  }

  /**
   * Shows the wrapped ad only while the server-granted [deadline] is set and un-expired.
   * The loaded-ad readiness is cleared on any verdict.
   */
  fun show(activity: Activity): CloudXErrorCode? {
    // The volatile field is read once, so the null check and isExpired see the same deadline even
    // if clearAdLoaded runs concurrently.
    val deadline = this.deadline
    val errorCode = when {
      deadline == null -> CloudXErrorCode.ADAPTER_AD_NOT_READY
      deadline.isExpired() -> CloudXErrorCode.ADAPTER_AD_EXPIRED
      else -> null
    }

    if (errorCode == null) {
      fullscreenAd.show(activity)
    }

    // Readiness is cleared even after a successful show, so one load allows one show. A repeat
    // call returns ADAPTER_AD_NOT_READY.
    clearAdLoaded()
    return errorCode
  }

  /** True when the server-granted [deadline] is set and un-expired. */
  fun isAdReady(): Boolean = deadline?.isExpired() == false

  /** Clears the loaded-ad readiness. */
  fun clearAdLoaded() {
    deadline = null
  }
}
