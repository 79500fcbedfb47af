package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// MARK: - Event observation
// ---------------------------------------------------------------------------

/**
 * Subscribes to the events a banner exposes and translates them into manager-level state and
 * listener callbacks. Each observer runs in its own coroutine; this function returns immediately and
 * the launched collectors run for the lifetime of the receiver scope.
 */
internal fun CoroutineScope.observeBannerEvents(
    banner: LoadedAd<AdViewWrapper>,
    impl: AdViewManager,
    impressedBeforeAttach: Boolean,
    bidderWireName: String,
) {
    // Each observer runs in its own coroutine, so a collector that suspends indefinitely never
    // holds up the others.
    launch { observeBannerDisplay(banner, impl) }

    launch {
        observeBannerImpression(banner, impressedBeforeAttach, impl)
    }

    launch {
        observeBannerTracking(banner, impl)
    }

    launch {
        observeBannerClicks(banner, impl)
    }

    // Only collapsed events are handled here.
    launch {
        forwardCollapsedBannerEvents(banner, impl)
    }

    // Post-load error detection.
    launch {
        // This coroutine finishes after the first post-load error, so later errors from the same
        // banner are not reported.
        reportPostLoadError(banner, impl, bidderWireName)
    }
}
