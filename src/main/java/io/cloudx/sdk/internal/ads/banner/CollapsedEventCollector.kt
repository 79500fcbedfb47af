/*
 * Logs each collapse event and passes its ad to the manager's listener, if one is set.
 */
package io.cloudx.sdk.internal.ads.banner

import kotlinx.coroutines.flow.FlowCollector

internal class CollapsedEventCollector(
    private val manager: AdViewManager,
) : FlowCollector<AdViewWrapperEvent.Collapsed> {
    override suspend fun emit(value: AdViewWrapperEvent.Collapsed) {
        manager.logger.i("Banner collapsed")
        manager.listener?.onAdCollapsed(value.ad)
    }
}
