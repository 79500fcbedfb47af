package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Reacts to a render failure that surfaces *after* the banner has loaded: records it against the
 * bidder, destroys the erroring banner, reports it to the listener's `onAdLoadFailed`, and restarts
 * the refresh loop when auto-refresh is on.
 *
 * [filterNotNull] skips the null "no error" value and fires for the first error.
 */
internal suspend fun reportPostLoadError(
    banner: LoadedAd<AdViewWrapper>,
    impl: AdViewManager,
    bidderWireName: String,
) {
    // Suspends until the first non-null error. This call never handles a later error.
    val postLoadError = banner.wrapper.lastErrorEvent.filterNotNull().first()
    impl.logger.w("Post-load banner error detected: $postLoadError")
    // Record the render failure against the bidder together with the time since load.
    if (banner.wrapper.loadedAtUptimeMs > 0L) {
        val renderTime = impl.timeProvider.uptimeMillis() - banner.wrapper.loadedAtUptimeMs
        impl.adLoader.recordBidderRenderFailure(bidderWireName, postLoadError, renderTime)
    }
    // Scope the reaction to the banner that actually errored. A slow post-load error can land after a
    // refresh has already loaded a newer banner; if we're no longer current, just drop the event.
    // Capture `currentBanner` once for the check.
    val current = impl.currentBanner
    // The failure is already recorded even for a stale banner. `!==` compares wrapper identity,
    // not content.
    if (current == null || current.wrapper !== banner.wrapper) {
        impl.logger.d("Ignoring post-load error from a banner that is no longer current")
        return
    }
    // Capture the inline-video flag before destroying the banner so the recovery
    // `startRefreshLoop` below keeps that mode.
    val wasSuspended = banner.wrapper.suspendsRefreshWhileDisplayed && impl.inlineVideoActive
    if (wasSuspended) {
        impl.deactivateInlineVideo()
    }
    // Destroy the errored banner.
    impl.destroyCurrentBanner()
    // isDestroyed is read only after this callback, so a destroy that happens during it prevents
    // the reload.
    impl.listener?.onAdLoadFailed(impl.adUnitId, postLoadError)
    if (impl.isDestroyed) return
    // Recover: reload unless auto-refresh is off or the server disabled the placement. While inline
    // video was active, the loop waits one refresh delay instead of loading immediately.
    if (impl.bannerRefreshTimer.isAutoRefreshEnabled && !impl.stopIfServerDisabled()) {
        impl.startRefreshLoop(loadImmediately = !wasSuspended)
        return
    }
    // The slot was just emptied and no reload follows; mark it as emptied while stopped.
    impl.logger.i("Auto-refresh is off; not reloading after the post-load error")
    impl.emptiedWhileStopped = true
}
