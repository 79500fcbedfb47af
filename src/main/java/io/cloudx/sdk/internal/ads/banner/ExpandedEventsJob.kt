/*
 * Filters the banner wrapper's event flow down to expand events and sends each one to an
 * ExpandedEventCollector.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance

internal class ExpandedEventsJob(
    private val banner: LoadedAd<AdViewWrapper>,
    private val manager: AdViewManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Suspends the caller until that flow completes or is cancelled.
        banner.wrapper.event
            .filterIsInstance<AdViewWrapperEvent.Expanded>()
            .collect(ExpandedEventCollector(manager))
    }
}
