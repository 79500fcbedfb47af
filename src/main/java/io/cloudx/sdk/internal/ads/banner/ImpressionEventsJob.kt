/*
 * Feeds impression events from the banner wrapper's event flow to an ImpressionEventCollector,
 * along with the banner and the manager.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterIsInstance

internal class ImpressionEventsJob(
    private val banner: LoadedAd<AdViewWrapper>,
    private val impressedBeforeAttach: Boolean,
    private val manager: AdViewManager,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        banner.wrapper.event
            .filterIsInstance<AdViewWrapperEvent.Impression>()
            .collect(ImpressionEventCollector(banner, impressedBeforeAttach, manager))
    }
}
