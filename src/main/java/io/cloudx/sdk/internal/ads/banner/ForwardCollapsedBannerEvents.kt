package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.flow.filterIsInstance

/** Passes the banner's collapsed events to the manager for the lifetime of the banner. */
internal suspend fun forwardCollapsedBannerEvents(banner: LoadedAd<AdViewWrapper>, impl: AdViewManager) {
    // Suspends until the flow completes or the coroutine is cancelled. Other event types are
    // dropped here.
    banner.wrapper.event.filterIsInstance<AdViewWrapperEvent.Collapsed>().collect(CollapsedEventCollector(impl))
}
