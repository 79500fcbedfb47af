/*
 * Lets the publisher feed its own revenue data in as IlrdProviderEvent values, with no external
 * listener to register. subscribe and unsubscribe only flip the subscribed flag. report checks
 * that flag and the scope before launching a coroutine that converts the data with createModel and
 * emits it. unsubscribe also cancels pending emit coroutines without cancelling the scope, so
 * subscribe, report and unsubscribe can repeat on one instance.
 */
package io.cloudx.sdk.internal.ilrd.provider

import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Publisher-reported ILRD bridge.
 *
 * Turns revenue data that the publisher passes to [report] into [IlrdProviderEvent]s. Unlike
 * [LevelPlayIlrd] there is no SDK callback to subscribe to.
 */
internal class PublisherReportedIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("PublisherReportedIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    companion object {
        private val logger = CXLogger.forComponent("PublisherReportedIlrd")

        /** Maps a publisher-reported format string to an [AdType] by case-insensitive prefix. */
        @VisibleForTesting
        internal fun toAdType(format: String): AdType? = when {
            format.startsWith("app_open", ignoreCase = true) ||
                    format.startsWith("appopen", ignoreCase = true) -> AdType.AppOpen
            format.startsWith("inter", ignoreCase = true) -> AdType.Interstitial
            format.startsWith("reward", ignoreCase = true) -> AdType.Rewarded
            format.startsWith("banner", ignoreCase = true) -> AdType.AdView.Banner
            format.startsWith("mrec", ignoreCase = true) -> AdType.AdView.MREC
            format.startsWith("native", ignoreCase = true) -> AdType.Native
            else -> {
                logger.w("Unknown publisher-reported ad format: $format")
                null
            }
        }

        /**
         * Treats null, empty and whitespace-only strings alike as null.
         */
        private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }
    }

    /**
     * Volatile so a change made by subscribe or unsubscribe on one thread is seen by report on
     * another; it is only a flag, not a lock, so a report racing unsubscribe can still launch.
     */
    @Volatile
    private var subscribed = false

    // Buffers up to 64 events for slow collectors, dropping the oldest when full.
    private val _events = MutableSharedFlow<IlrdProviderEvent>(
        replay = 0,
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /**
     * Because replay is zero, an event emitted while nothing collects is dropped rather than
     * buffered; the buffer only absorbs bursts for collectors that already exist.
     */
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.PublisherReported

    private fun createModel(data: CloudXRevenueData): IlrdProviderEvent {
        val adFormat = data.adFormat.nullIfBlank()
        // Unlike LevelPlay, platform comes from the reported data rather than this provider, and
        // precision is the enum's name. The third-party placement id fills networkPlacement, while
        // the publisher's networkPlacement fills instanceName; auctionId is always null and
        // sdkMeasured always true.
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = data.platform.name,
            revenue = data.revenue,
            currencyCode = data.currencyCode.nullIfBlank(),
            revenuePrecision = data.precision?.name,
            countryCode = data.countryCode.nullIfBlank(),
            networkName = data.networkName.nullIfBlank(),
            adUnitId = data.adUnitId.nullIfBlank(),
            networkPlacement = data.thirdPartyAdPlacementId.nullIfBlank(),
            adFormat = adFormat,
            adType = adFormat?.let { toAdType(it) },
            creativeId = data.creativeId.nullIfBlank(),
            instanceName = data.networkPlacement.nullIfBlank(),
            segmentName = data.userSegment.nullIfBlank(),
            auctionId = null,
            sdkMeasured = true,
        )
    }

    /** Emits [data] as an event; returns false if not subscribed or the scope is no longer active. */
    fun report(data: CloudXRevenueData): Boolean {
        // Returns false without emitting before subscribe, after unsubscribe, or once scope has
        // been cancelled.
        if (!subscribed || !scope.isActive) return false
        // Emission is asynchronous, so true means only that a coroutine was launched, not that any
        // collector received the event.
        scope.launch { _events.emit(createModel(data)) }
        return true
    }

    override fun subscribe(): CXResult<Unit> {
        // There is nothing to register, so this always succeeds and a repeated call has no further
        // effect.
        subscribed = true
        return Unit.toSuccess()
    }

    override fun unsubscribe(): CXResult<Unit> {
        // Cleared first so that report rejects new data while the pending emits are being
        // cancelled.
        subscribed = false
        // Only pending emits are cancelled. The scope stays active, so a later subscribe lets
        // report work again.
        scope.coroutineContext.cancelChildren()
        return Unit.toSuccess()
    }
}
