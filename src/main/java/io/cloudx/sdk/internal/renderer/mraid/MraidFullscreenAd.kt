package io.cloudx.sdk.internal.renderer.mraid

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Fullscreen MRAID renderer. Loads the creative into a [MraidWebView], presents it
 * through a [FullscreenPresenter] (by default the [MraidAdActivity] container) and
 * reports the lifecycle to the [FullscreenAd.Listener].
 *
 * For rewarded ads `mraid.close()` is ignored until the close-button delay has elapsed
 * while the presentation is in the foreground; only then is the reward granted on
 * dismissal.
 */
internal class MraidFullscreenAd(
    private val context: Context,
    private val adm: String,
    private val mraidWebView: MraidWebView,
    private val closeButtonDelay: Duration,
    override val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
    private val isRewarded: Boolean,
    // Injectable seams (defaults wire real Android objects; unit tests inject fakes).
    createMraidManager: (MraidManagerListener) -> MraidManager = { managerListener ->
        MraidManager(
            context,
            mraidWebView,
            ExternalLinkHandlerImpl(context),
            managerListener,
            MraidPlacementType.INTERSTITIAL,
            rendererTelemetry = rendererTelemetry
        )
    },
    private val advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(
        context
    ),
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = { mraidScope ->
        mraidWebView.createViewabilityTracker(mraidScope)
    },
    private val presenter: FullscreenPresenter = object : FullscreenPresenter {
        override suspend fun present(
            context: Context,
            view: MraidWebView,
            closeButtonDelay: Duration,
            onClose: () -> Unit
        ) {
            MraidAdActivity.show(
                context,
                MraidPresentation(view, onClose, closeButtonDelay,
                    isRewarded, rendererTelemetry)
            )
        }
    },
    private val dismissContainer: () -> Boolean = { MraidAdActivity.dismissCurrent() },
    private val foregroundSignal: StateFlow<Boolean> = MraidAdActivity.presentationForeground,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : FullscreenAd {

    private companion object {
        val LOAD_TIMEOUT: Duration = 10.toDuration(DurationUnit.SECONDS)
    }

    /**
     * Presentation state: `LOADING` until [show], `PRESENTING` until the container
     * reports the ad visible, then `VISIBLE`; `ERRORED` after a post-load WebView
     * failure while visible.
     */
    private enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

    /**
     * Why a presentation ended: the presenter returned normally (`DISMISSED`) or
     * threw (`FAILED`).
     */
    private enum class PresentationTerminalEvent { DISMISSED, FAILED }

    @Volatile
    private var destroyed: Boolean = false

    /** A qualified impression has been reported. */
    @Volatile
    private var impressionFired: Boolean = false

    /** Waits for the qualified impression while the ad is presented. */
    private var impressionJob: Job? = null

    /** The close-button delay has elapsed in the foreground; the reward may be granted. */
    private var rewardEligible = false

    /** A terminal callback has already been delivered to the listener. */
    private var terminalReported = false

    /**
     * Ad lifecycle scope (main-immediate dispatcher). [destroy] cancels it after
     * tearing the owned collaborators down.
     */
    private val scope: CoroutineScope = ThreadUtils.createMainImmediateScope("MraidFullscreenAd")

    private val logger: CloudXLogger = CXLogger.forComponent("MraidFullscreenAd")

    private val watchdog: MraidFullscreenWatchdog =
        MraidFullscreenWatchdog(scope, closeButtonDelay, rendererTelemetry)

    // The listener calls into watchdog, so watchdog must be initialized before this line. scope in
    // turn must precede watchdog.
    private val mraidManager: MraidManager = createMraidManager(createMraidManagerListener())

    // Needs mraidManager already built, because viewability and exposure are forwarded to it for
    // the lifetime of the scope.
    private val visibilityTracker: ViewabilityTracker = createVisibilityTracker(scope).apply {
        isViewable.onEach(mraidManager::updateViewability).launchIn(scope)
        exposure.onEach(mraidManager::updateExposure).launchIn(scope)
    }

    init {
        mraidManager.isCreativeReady().onEach { ready ->
            if (ready) {
                MraidAdActivity.markCreativeReady()
            }
        }.launchIn(scope)
    }

    @Volatile
    private var phase: Phase = Phase.LOADING

    /** [show] has been called. */
    private val showCalled: Boolean get() = phase != Phase.LOADING

    /** The container has reported the ad visible. */
    private val wasShown: Boolean get() = phase == Phase.VISIBLE || phase == Phase.ERRORED

    private fun createMraidManagerListener(): MraidManagerListener {
        return object : MraidManagerListener {
            override fun onMraidReady() {
                watchdog.onMraidReady(showCalled)
            }

            override fun onMraidOpenUrl(url: String) {
                listener.onClick()
            }

            override fun onMraidClose() {
                // A rewarded ad may not be closed by the creative before it is reward-eligible.
                when {
                    // A non-rewarded ad may always be closed by the creative.
                    !isRewarded || rewardEligible -> dismissContainer()
                    else -> logger.d("MRAID close gated -- reward not yet eligible")
                }
            }

            override fun onMraidOrientationProperties(
                allowOrientationChange: Boolean,
                forceOrientation: String
            ) {
                MraidAdActivity.setOrientationProperties(allowOrientationChange, forceOrientation)
            }

            // Content errors are not acted on by the fullscreen renderer.
            override fun onMraidContentError(
                mediaType: String,
                src: String,
                error: String
            ) {
            }
        }
    }

    /** Reports a failure with the callback that matches the current phase. */
    private fun deliverPhaseFailure() = when (phase) {
        Phase.LOADING -> listener.onLoadError()
        Phase.PRESENTING -> listener.onShowError()
        Phase.VISIBLE, Phase.ERRORED -> listener.onHide()
    }

    private inline fun deliverTerminalOnce(block: () -> Unit) {
        // At most one terminal callback ever reaches the listener, whichever path reports first.
        if (terminalReported) return
        terminalReported = true
        block()
    }

    private fun handlePresentationTerminalEvent(event: PresentationTerminalEvent) {
        if (destroyed) return
        deliverTerminalOnce {
            when {
                // After a post-load error, the outcome is onHide whether the presenter returned or
                // threw.
                phase == Phase.ERRORED -> listener.onHide()
                // The reward is granted only on a normal dismissal after the ad was visible. A
                // dismissal before visibility is reported as a presentation failure.
                event == PresentationTerminalEvent.DISMISSED && phase == Phase.VISIBLE -> when {
                    rewardEligible -> listener.onComplete()
                    isRewarded -> rendererTelemetry.track("fullscreen_reward_forfeit")
                    else -> Unit
                }.also { listener.onHide() }

                else -> reportPresentationFailure()
            }
        }
    }

    private fun markRewardEligible() {
        // Once a terminal callback has gone out, or after destroy, the reward state no longer
        // changes.
        if (destroyed || terminalReported) return
        rewardEligible = true
        if (isRewarded) {
            MraidAdActivity.markCloseAllowed()
        }
    }

    /**
     * Watches the WebView for an unrecoverable error after a successful load and
     * reports it according to the current phase.
     */
    private fun observePostLoadError(): Job = scope.launch {
        // Returns at once if the flag is already true, and otherwise suspends until it becomes
        // true.
        mraidWebView.hasUnrecoverableError.first { it }
        if (destroyed) return@launch
        // Stops the watchdog and a pending impression so nothing is reported after the failure.
        watchdog.destroy()
        impressionJob?.cancel()
        val error: CloudXError = mraidWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        emitRendererFailure(
            rendererTelemetry,
            error,
            "renderer_render_failed",
            "post_load_failure"
        )
        when (phase) {
            Phase.VISIBLE -> {
                phase = Phase.ERRORED
                // A true result means the container is closing. The presenter then returns, and
                // handlePresentationTerminalEvent sees ERRORED and reports onHide.
                if (dismissContainer()) {
                    // The container's dismissal delivers the terminal callback.
                    rendererTelemetry.track("renderer_fullscreen_crash_close")
                } else {
                    deliverTerminalOnce { listener.onHide() }
                }
            }

            // The error arrived after onLoad but before show, so it is reported as a load error.
            Phase.LOADING -> deliverTerminalOnce { deliverPhaseFailure() }

            Phase.PRESENTING -> {
                // Reporting before dismissing sets terminalReported, so the terminal event that
                // the dismissal causes is dropped rather than reported a second time.
                deliverTerminalOnce { deliverPhaseFailure() }
                dismissContainer()
            }

            Phase.ERRORED -> Unit
        }
    }

    /**
     * Called by the presenter once the container shows the ad. Starts the close-button
     * delay, which only counts down while the presentation is in the foreground.
     */
    private fun onAdVisible() {
        // Runs once, and only while PRESENTING. A second visibility report, or one after a
        // failure, is ignored.
        if (destroyed || terminalReported || phase != Phase.PRESENTING) return
        phase = Phase.VISIBLE
        watchdog.onAdVisible(impressionFired)
        rendererTelemetry.track("renderer_render_success")
        listener.onShow()
        // listener.onShow may have destroyed the ad, so no countdown is started then.
        if (destroyed) return
        if (closeButtonDelay.isPositive()) {
            scope.launch {
                var remaining = closeButtonDelay
                while (remaining.isPositive()) {
                    // Suspends while in the background, so time spent there never counts toward
                    // the delay.
                    foregroundSignal.first { it }
                    val mark = timeSource.markNow()
                    // A null result means `remaining` ran out without a switch to background, so
                    // the delay is complete. For example, with 5 s, going to background after 2 s
                    // leaves 3 s, and that 3 s starts again only once the presentation is back in
                    // the foreground.
                    val stayedForeground = withTimeoutOrNull(remaining) {
                        foregroundSignal.first { !it }
                    } == null
                    if (stayedForeground) break
                    remaining -= mark.elapsedNow()
                }
                markRewardEligible()
            }
            return
        }
        markRewardEligible()
    }

    private fun reportPresentationFailure() {
        rendererTelemetry.track("renderer_render_failed", "presentation_failure")
        deliverPhaseFailure()
    }

    // Synchronized together with the destroyed flag, so repeated calls tear down only once.
    @Synchronized
    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // Only recorded if the ad became visible but no qualified impression fired.
        if (wasShown && !impressionFired) {
            rendererTelemetry.track("renderer_close_before_impression")
        }
        watchdog.destroy()
        // Cancels only the children: the impression wait, the countdown and the flow collectors.
        // The scope stays active, so the teardown launch below still runs.
        scope.coroutineContext.cancelChildren()

        // Each teardown step runs even if the one before it throws; the scope is
        // cancelled once teardown has completed.
        scope.launch {
            try {
                visibilityTracker.destroy()
            } finally {
                try {
                    mraidManager.cleanup()
                } finally {
                    mraidWebView.destroy()
                }
            }
        }.invokeOnCompletion { scope.cancel() }
    }

    /**
     * Loads the creative within [LOAD_TIMEOUT]. A timeout or load failure reports
     * `onLoadError()`; success reports `onLoad()` and starts watching for post-load
     * WebView failures.
     */
    override fun load() {
        // Size is counted in UTF-8 bytes, not characters. A two-byte character such as "é" counts
        // as 2.
        val admSize = adm.toByteArray(Charsets.UTF_8).size
        if (trackAdmSizeRejection(rendererTelemetry, admSize)) {
            listener.onLoadError()
            return
        }
        mraidWebView.clickthroughEvent.onEach {
            listener.onClick()
        }.launchIn(scope)
        watchdog.onLoadStarted()
        scope.launch {
            // The timeout covers both the advertising ID lookup and the HTML load.
            when (val outcome = withTimeoutOrNull(LOAD_TIMEOUT) {
                val advertisingId = advertisingIdProvider.getAdvertisingId()
                mraidWebView.loadHtml(
                    adm,
                    advertisingId.advertisingId,
                    advertisingId.isLimitAdTrackingEnabled,
                )
            }) {
                // A null result means LOAD_TIMEOUT expired.
                null -> {
                    watchdog.onLoadFailed()
                    rendererTelemetry.track("renderer_load_failed", "loading_indicator_timeout")
                    listener.onLoadError()
                }

                is CXResult.Success -> {
                    rendererTelemetry.track(
                        "renderer_creative_size_bytes",
                        value = admSize.toLong()
                    )
                    rendererTelemetry.track("renderer_load_success")
                    listener.onLoad()
                    // Post-load errors are watched only after a successful load.
                    observePostLoadError()
                }

                is CXResult.Failure -> {
                    watchdog.onLoadFailed()
                    emitRendererFailure(
                        rendererTelemetry,
                        outcome.error,
                        "renderer_load_failed",
                        "initial_load_failure"
                    )
                    listener.onLoadError()
                }
            }
        }
    }

    /**
     * Presents the loaded creative once; later calls are ignored. The impression is
     * reported when the viewability tracker emits a qualified impression.
     */
    override fun show(activity: Activity) {
        // Only the first call moves past LOADING. Later calls return here.
        if (phase != Phase.LOADING) return
        phase = Phase.PRESENTING
        watchdog.onShowCalled()
        // Started before presenting so that a qualified impression is not missed during
        // presentation.
        impressionJob = scope.launch {
            visibilityTracker.qualifiedImpression.first()
            impressionFired = true
            mraidWebView.fireOmidImpression()
            watchdog.onImpression()
            listener.onImpression()
        }
        scope.launch {
            val terminalEvent = try {
                presenter.present(
                    activity,
                    mraidWebView,
                    closeButtonDelay
                ) { onAdVisible() }
                PresentationTerminalEvent.DISMISSED
            } catch (cancellation: CancellationException) {
                // On cancellation, for example from destroy, no terminal callback is delivered.
                // The exception is rethrown so the coroutine still ends as cancelled.
                impressionJob?.cancel()
                throw cancellation
            } catch (error: Throwable) {
                PresentationTerminalEvent.FAILED
            }
            // After the presentation ends, a late impression is no longer reported.
            impressionJob?.cancel()
            watchdog.onPresentationEnded()
            handlePresentationTerminalEvent(terminalEvent)
        }
    }
}
