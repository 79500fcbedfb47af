/*
 * Turns LevelPlay impression callbacks into IlrdProviderEvent values on a shared flow. subscribe
 * registers one LevelPlay impression listener, kept in _callback, and unsubscribe removes it. Both
 * first touch the LevelPlay classes, so a missing SDK becomes a CXResult.Failure instead of an
 * uncaught error. Each callback launches a coroutine on scope that builds the event with
 * createModel, stamped with the time provider's current time, and emits it. Blank strings become
 * null, and the ad format is also mapped to an AdType.
 */
package io.cloudx.sdk.internal.ilrd.provider

import androidx.annotation.VisibleForTesting
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import com.unity3d.mediation.impression.LevelPlayImpressionDataListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * LevelPlay ILRD provider.
 *
 * Reads impression data from the LevelPlay SDK's global [LevelPlayImpressionDataListener] and
 * emits it as [IlrdProviderEvent] on the provider's [events] flow.
 */
internal class LevelPlayIlrd(
    private val scope: CoroutineScope = ThreadUtils.createIOScope("LevelPlayIlrd"),
    private val timeProvider: TimeProviderService = TimeProviderService(),
) : IlrdProvider {

    companion object {
        private val logger = CXLogger.forComponent("LevelPlayIlrd")

        /** Maps a LevelPlay ad format string to an [AdType] by case-insensitive prefix. */
        @VisibleForTesting
        internal fun toAdType(format: String): AdType? {
            // Checks run top to bottom and match only prefixes, so "interstitial" gives
            // Interstitial, "Rewarded_Video" gives Rewarded and "APP_OPEN" gives AppOpen; trailing
            // text is ignored.
            return when {
                format.startsWith("app_open", ignoreCase = true) ||
                        format.startsWith("appopen", ignoreCase = true) -> AdType.AppOpen

                format.startsWith("inter", ignoreCase = true) -> AdType.Interstitial
                format.startsWith("reward", ignoreCase = true) -> AdType.Rewarded
                format.startsWith("banner", ignoreCase = true) -> AdType.AdView.Banner
                format.startsWith("mrec", ignoreCase = true) -> AdType.AdView.MREC
                format.startsWith("native", ignoreCase = true) -> AdType.Native
                else -> {
                    // An unrecognised format such as "offerwall" is logged as a warning and yields
                    // null rather than an error, so the event is still emitted, just without an ad
                    // type.
                    logger.w("Unknown LevelPlay ad format: $format")
                    null
                }
            }
        }

        /**
         * Null, empty and whitespace-only strings such as "  " all become null; other strings are
         * returned unchanged.
         */
        private fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }
    }

    /**
     * Holds the listener while it is registered with LevelPlay; a non-null value makes subscribe
     * skip registration and gives unsubscribe the instance to remove.
     */
    private var _callback: LevelPlayImpressionDataListener? = null

    /**
     * Has no replay and no extra buffer, so emit suspends until every current collector takes the
     * event, and an event emitted while nothing collects is lost.
     */
    private val _events = MutableSharedFlow<IlrdProviderEvent>()
    /**
     * Exposes a read-only view so outside code cannot emit.
     */
    override val events: SharedFlow<IlrdProviderEvent> by lazy { _events.asSharedFlow() }

    override val platform: IlrdProvider.Platform = IlrdProvider.Platform.LevelPlay

    private fun createCallback() = object : LevelPlayImpressionDataListener {
        override fun onImpressionSuccess(impressionData: LevelPlayImpressionData) {
            // Once scope is cancelled, impressions are ignored instead of launching a coroutine
            // that would never run.
            if (!scope.isActive) return
            // The listener method cannot suspend, so the suspending emit runs in a new coroutine
            // on scope.
            scope.launch {
                _events.emit(createModel(impressionData))
            }
        }
    }

    private fun createModel(data: LevelPlayImpressionData): IlrdProviderEvent {
        // Read once so the stored format and the derived AdType agree; a blank format yields null
        // for both.
        val adFormat = data.adFormat.nullIfBlank()
        return IlrdProviderEvent(
            timestamp = timeProvider.currentTime(),
            platform = platform.name,
            revenue = data.revenue,
            currencyCode = null,
            revenuePrecision = data.precision.nullIfBlank(),
            countryCode = data.country.nullIfBlank(),
            networkName = data.adNetwork.nullIfBlank(),
            adUnitId = data.mediationAdUnitId.nullIfBlank(),
            networkPlacement = data.instanceId.nullIfBlank(),
            adFormat = adFormat,
            adType = adFormat?.let { toAdType(it) },
            creativeId = data.creativeId.nullIfBlank(),
            instanceName = data.instanceName.nullIfBlank(),
            segmentName = data.segmentName.nullIfBlank(),
            auctionId = data.auctionId.nullIfBlank(),
        )
    }

    /**
     * Touch the LevelPlay classes this provider needs, so a missing or mismatched SDK fails here.
     */
    private fun verifyClassesAvailable() {
        // Loading these classes can throw a linkage error rather than an exception, which is why
        // subscribe and unsubscribe catch Throwable around this call.
        LevelPlay
        LevelPlayImpressionData.Companion
    }

    override fun subscribe(): CXResult<Unit> {
        return try {
            verifyClassesAvailable()

            // A repeat subscribe while a listener is held registers nothing new and still returns
            // success, so it does not add a second listener.
            if (_callback == null) {
                LevelPlay.addImpressionDataListener(createCallback().also { callback ->
                    _callback = callback
                })
            }

            Unit.toSuccess()
        } catch (e: Throwable) {
            CXResult.Failure(e.toCloudXError())
        }
    }

    override fun unsubscribe(): CXResult<Unit> {
        return try {
            verifyClassesAvailable()

            // Does nothing when no listener is held, so unsubscribe without a prior subscribe
            // still succeeds.
            _callback?.also { callback ->
                LevelPlay.removeImpressionDataListener(callback)
            }
            // Clearing the reference lets the next subscribe register a fresh listener; the scope
            // is left running, so emits already launched still complete.
            _callback = null

            Unit.toSuccess()
        } catch (e: Throwable) {
            CXResult.Failure(e.toCloudXError())
        }
    }
}
