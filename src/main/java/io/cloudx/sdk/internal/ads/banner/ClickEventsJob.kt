/*
 * Routes only the click events from the banner wrapper's event flow to a ClickEventCollector.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance

internal class ClickEventsJob(
    private val banner: LoadedAd<AdViewWrapper>,
    private val manager: AdViewManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends until the event flow completes or the calling coroutine is cancelled.
        banner.wrapper.event
            .filterIsInstance<AdViewWrapperEvent.Click>()
            .collect(ClickEventCollector(manager, banner))
    }
}
