/*
 * Logs each expand event and, when the manager has a listener, passes it the expanded ad.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

internal class ExpandedEventCollector(
    private val manager: AdViewManager,
) : FlowCollector<AdViewWrapperEvent.Expanded> {
    override suspend fun emit(value: AdViewWrapperEvent.Expanded) {
        manager.logger.i("Banner expanded")
        manager.listener?.onAdExpanded(value.ad)
    }
}
