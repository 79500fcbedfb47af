/*
 * Reacts to each banner click by logging it, calling the manager's listener with the clicked ad,
 * then notifying the quality gate about the banner's wrapper.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.LoadedAd
import io.cloudx.sdk.internal.connector.AdQualityGateHolder
import kotlinx.coroutines.flow.FlowCollector

internal class ClickEventCollector(
    private val manager: AdViewManager,
    private val banner: LoadedAd<AdViewWrapper>,
) : FlowCollector<AdViewWrapperEvent.Click> {
    override suspend fun emit(value: AdViewWrapperEvent.Click) {
        manager.logger.i("Banner clicked by user")
        // A null listener skips only this callback; the log line and the quality gate notice still
        // happen.
        manager.listener?.onAdClicked(value.ad)

        // banner quality gate: notify the click
        AdQualityGateHolder.notifyClicked(banner.wrapper)
    }
}
