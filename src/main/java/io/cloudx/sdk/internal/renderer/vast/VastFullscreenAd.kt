/*
 * Drives one full-screen VAST video ad from markup to teardown. load runs the load task under a 15
 * s timeout: loadPipeline parses the VAST, leases the cached media file and loads the player page,
 * and the outcome reaches the listener as onLoad or onLoadError. show moves phase from LOADING to
 * PRESENTING and hands the WebView and uiState to the presenter, and onAdVisible moves it to
 * VISIBLE and starts playback. JSON messages from the page then drive tracking, the countdown and
 * skip state, completion and end cards. Terminal callbacks go through deliverTerminal, and destroy
 * cancels the scope's work before tearing down the player.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.PlayerConfig
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.emitRendererFailure
import io.cloudx.sdk.internal.renderer.omid.OmidCreativeInfo
import io.cloudx.sdk.internal.renderer.omid.OmidManager
import io.cloudx.sdk.internal.renderer.omid.OmidSession
import io.cloudx.sdk.internal.renderer.omid.OmidSessionFactory
import io.cloudx.sdk.internal.renderer.trackAdmSizeRejection
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.io.Closeable
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/** Fires a VAST ad's linear tracking events, each named one at most once. */
internal class VastEventCoordinator(private val ad: VastAd, private val tracker: VastEventTracker, private val macros: () -> Map<String, String>) {
    /**
     * Names already fired; a fire with once = false never adds here, so repeatable events such as
     * pause never block a later once-only fire of the same name.
     */
    private val fired = mutableSetOf<String>()

    fun fire(event: String, once: Boolean = true) {
        // Set.add returns false for a name already present, so a second once-only "start" stops
        // here; macros is called on every fire, so ADPLAYHEAD reflects the playhead at that
        // moment.
        if (once && !fired.add(event)) return
        // An event the VAST lists no URLs for still counts as fired and sends nothing.
        tracker.fire(ad.tracking[event].orEmpty(), macros())
    }

    fun fireSkip() = fire("skip")

    /**
     * Both names are once-only, so a second close sends nothing.
     */
    fun fireClose() {
        fire("closeLinear")
        fire("close")
    }
}

/** The end cards after the video, in order. */
internal class EndCardController(private val cards: List<VastEndCard>) {
    /**
     * An index past the last card, or a negative one, gives null, which callers treat as no card.
     */
    fun cardAt(index: Int): VastEndCard? = cards.getOrNull(index)
}

/**
 * A full-screen VAST video: reads the VAST (following wrappers), caches its media, plays it in the
 * [VastWebView] player page inside the [VastAdActivity], tracks its events, and shows its end cards.
 * The impression needs 2 s of playback at half visibility or more ([VastViewableImpressionGate]).
 * An interstitial may be skipped after its skip floor; a rewarded one earns its reward by playing
 * to the end, and may be skipped (forfeiting it) only where the player config or VAST allows.
 */
internal class VastFullscreenAd(
    private val context: Context,
    private val adm: String,
    override val listener: FullscreenAd.Listener,
    private val rendererTelemetry: RendererTelemetry,
    private val isRewarded: Boolean,
    private val playerConfig: PlayerConfig?,
    private val bidId: String,
    private val adomain: List<String>?,
    private val webView: VastWebView = VastWebView(context, rendererTelemetry),
    private val presenter: VastPresenter = defaultVastPresenter(),
    private val dismiss: () -> Boolean = dismissCurrentFunction(),
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context),
) : FullscreenAd {
    /**
     * Set to PRESENTING in present, VISIBLE in onAdVisible and ERRORED only by a post-load WebView
     * error while VISIBLE; none of these steps goes back to LOADING.
     */
    enum class Phase { LOADING, PRESENTING, VISIBLE, ERRORED }

    private val logger = CXLogger.forComponent("VastFullscreenAd")
    private val scope = ThreadUtils.createMainImmediateScope("VastFullscreenAd")
    private val client = CloudXHttpClient.pingingGzipInstance(context)
    val eventTracker = VastEventTracker(client)
    val uiState = MutableStateFlow(UiState())
    val impressionGate = VastViewableImpressionGate()
    val visibilityTracker: ViewabilityTracker = viewabilityTrackerFactory(webView)(scope)

    @Volatile var phase = Phase.LOADING
    /**
     * Holds the cached media file on disk; closing the last lease deletes the file, so it has to
     * stay open while the page plays it.
     */
    var mediaLease: Closeable? = null
    var videoCompleted = false
    var endCardsPresented = false
    var endCardClicked = false
    /**
     * Index of the card on screen; routeEndCardCreativeClick uses it to choose the click-tracking
     * URLs and fill the ENDCARDINDEX macro.
     */
    var endCardIndex = 0
    /**
     * Cancelled in onComplete so it cannot act after a normal end.
     */
    var escapeHatchJob: Job? = null
    var coordinator: VastEventCoordinator? = null
    var endCardController: EndCardController? = null
    var omidSession: OmidSession? = null
    private var vast: VastAd? = null
    private var duration = Duration.ZERO
    /**
     * Last playhead the page reported, in ms; it feeds the ADPLAYHEAD macro.
     */
    private var positionMs = 0L
    private var started = false
    /**
     * Set by the first deliverTerminal, so only one of onLoadError, onShowError or onHide gets out
     * through it.
     */
    private var terminalReported = false
    private var destroyed = false

    /**
     * Base macros plus the playhead as a clock string; e.g. 75,250 ms gives 00:01:15.250.
     */
    fun clickMacros(): Map<String, String> = VastMacros.base() + ("ADPLAYHEAD" to clock(positionMs))

    /**
     * Hours are not wrapped; minutes and seconds wrap at 60. Example 3,723,004 ms: /3,600,000 = 1,
     * /60,000 = 62 % 60 = 2, /1000 = 3723 % 60 = 3, % 1000 = 4, giving 01:02:03.004.
     */
    private fun clock(ms: Long) = "%02d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)

    /** Reads the VAST, caches the media and loads the player page. */
    suspend fun loadPipeline(): CXResult<Unit> = try {
        // May fetch wrapper tags over the network; every VAST-level failure arrives as a
        // VastException handled below.
        val ad = VastParser(client).parse(adm)
        vast = ad
        // A first estimate; "ready" and "progress" messages from the page may replace it with the
        // media's own length.
        duration = ad.duration
        coordinator = VastEventCoordinator(ad, eventTracker, ::clickMacros)
        // Null when the VAST has no companions, so presentEndCards dismisses the container
        // instead.
        endCardController = EndCardController(ad.endCards).takeIf { ad.endCards.isNotEmpty() }
        // Downloads the media unless the file already exists; the lease keeps the file until it is
        // closed.
        val (file, lease) = VastMediaCache(File(context.cacheDir, "cloudx_vast"), client).lease(ad.mediaUrl)
        mediaLease = lease
        // Each message is relaunched on this ad's main-immediate scope, so onPlayerMessage does
        // not run on the WebView's calling thread.
        if (!webView.registerBridge(VastBridge { message -> scope.launch { onPlayerMessage(message) } })) {
            // Without the bridge no progress or completion could arrive, so loading fails here.
            CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure("The WebView can't pass player events")
        } else {
            webView.setEndCardNavigationHandler(endCardCreativeClickRef(this))
            webView.loadVideoHtml(vastHarnessHtml(VastWebView.mediaUrlFor(file)))
        }
    } catch (e: VastException) {
        // Error URLs carried by the exception win; when it carries none, the parsed ad's errors
        // are used, and if the parse itself threw, vast is still null and nothing is sent.
        // ERRORCODE is the VAST code, e.g. 403 when no mp4 media file was found.
        eventTracker.fire(e.wrapperErrorUrls.ifEmpty { vast?.errors.orEmpty() }, VastMacros.base() + ("ERRORCODE" to e.vastErrorCode.toString()))
        CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure("VAST error ${e.vastErrorCode}: ${e.message}", e)
    }

    override fun load() {
        // When trackAdmSizeRejection rejects this byte size, load fails at once, before any
        // coroutine starts.
        if (trackAdmSizeRejection(rendererTelemetry, adm.toByteArray().size)) return listener.onLoadError()
        scope.launch {
            // withTimeoutOrNull returns null after LOAD_TIMEOUT, which is reported as a timeout
            // separately from a failed result.
            when (val result = withTimeoutOrNull(LOAD_TIMEOUT) { coroutineScope { loadResultTask(this@VastFullscreenAd)(this) } }) {
                null -> {
                    rendererTelemetry.track("renderer_load_failed", "load_timeout")
                    listener.onLoadError()
                }
                is CXResult.Failure -> {
                    emitRendererFailure(rendererTelemetry, result.error, "renderer_load_failed", "initial_load_failure")
                    listener.onLoadError()
                }
                is CXResult.Success -> {
                    rendererTelemetry.track("renderer_load_success")
                    listener.onLoad()
                    // WebView errors are only watched for after a successful load.
                    observePostLoadError()
                }
            }
        }
    }

    private fun observePostLoadError() = scope.launch {
        // Suspends until hasUnrecoverableError emits a value postLoadErrorFlag accepts.
        webView.hasUnrecoverableError.first(postLoadErrorFlag)
        // An ad already destroyed reports nothing.
        if (destroyed) return@launch
        rendererTelemetry.track("renderer_render_failed", "post_load_failure")
        // A visible ad was shown, so it ends with onHide: when the container is dismissed,
        // presenter.show returns and present's coroutine reports onHide, seeing ERRORED rather
        // than PRESENTING; when it can't be, onHide goes out here.
        if (phase == Phase.VISIBLE) {
            phase = Phase.ERRORED
            if (!dismissContainer()) deliverTerminal { listener.onHide() }
        } else {
            // Before visibility it is a load error while still LOADING and a show error once
            // presenting; the terminal goes out before dismissal, so present's own report is
            // dropped.
            deliverTerminal { if (phase == Phase.LOADING) listener.onLoadError() else listener.onShowError() }
            if (phase == Phase.PRESENTING) dismissContainer()
        }
    }

    /**
     * The first call runs its block; every later call is dropped.
     */
    private inline fun deliverTerminal(block: () -> Unit) {
        if (terminalReported) return
        terminalReported = true
        block()
    }

    override fun show(activity: Activity) = present(activity)

    /** Presents through the presenter; [context] starts its container. */
    fun present(context: Context) {
        // A repeated call returns here, since phase has left LOADING.
        if (phase != Phase.LOADING) return
        phase = Phase.PRESENTING
        scope.launch {
            // Resumes on the first value of impressionGate.qualified; the impression URLs, OMID
            // and the listener then hear it in that order.
            impressionGate.qualified.first()
            vast?.let { eventTracker.fire(it.impressions, VastMacros.base()) }
            // Read when the gate emits, not when present is called, so a session created in
            // onAdVisible is seen; a null one is skipped.
            omidSession?.impressionOccurred()
            listener.onImpression()
        }
        scope.launch {
            // presenter.show suspends until the presentation ends; any throw other than
            // cancellation counts as not presented.
            val presented = try {
                presenter.show(context, VastPresentation(webView, uiState, VastFullscreenAdContainerListener(this@VastFullscreenAd)))
                true
            } catch (e: CancellationException) {
                // Cancellation, e.g. from destroy, is rethrown so the coroutine ends instead of
                // reporting a show error.
                throw e
            } catch (e: Exception) {
                logger.e("VAST presentation failed", e)
                false
            }
            if (destroyed) return@launch
            // Presented and past PRESENTING means the ad was on screen, so it hid; a presentation
            // that ended while still PRESENTING, or never started, is a show error.
            deliverTerminal { if (presented && phase != Phase.PRESENTING) listener.onHide() else listener.onShowError() }
        }
    }

    /** The container shows the player: play, watch visibility, and give the user a way out if the video stalls. */
    fun onAdVisible() {
        // A second visibility callback, or one after destroy, is ignored.
        if (phase != Phase.PRESENTING || destroyed) return
        phase = Phase.VISIBLE
        // The OMID session is bound to the WebView and created only once the ad is on screen.
        omidSession = OmidSessionFactory.create(OmidManager.instance(context), OmidCreativeInfo(bidId, adomain.orEmpty()), webView)
        listener.onShow()
        webView.visibility = android.view.View.VISIBLE
        webView.startVideo()
        scope.launch(block = visibilityFeeder(this))
        // Escape window: the duration known now, at least 5 s, plus 5 s of grace; e.g. a 30 s
        // video gives 35 s and a zero duration gives 10 s.
        escapeHatchJob = scope.launch(block = escapeHatchTask(this, duration.coerceAtLeast(MIN_ESCAPE) + ESCAPE_GRACE))
        // The CTA shows only when the linear ad has a click-through URL.
        uiState.value = uiState.value.copy(ctaVisible = vast?.clickThrough != null)
    }

    private fun onPlayerMessage(message: String) {
        if (destroyed) return
        // Malformed JSON is dropped, and so is any message that arrives before loadPipeline has
        // built the coordinator.
        val json = runCatching { JSONObject(message) }.getOrNull() ?: return
        val events = coordinator ?: return
        // A "ready" message sets the duration only for a positive durationMs; "pause" after
        // completion is not tracked; "error" without a code uses 405.
        when (json.optString("event")) {
            "ready" -> json.optLong("durationMs").takeIf { it > 0 }?.let { duration = it.milliseconds }
            "playing" -> if (!started) {
                // Later "playing" messages are resumes, which may repeat.
                started = true
                events.fire("creativeView")
                events.fire("start")
            } else events.fire("resume", once = false)
            "paused" -> if (!videoCompleted) events.fire("pause", once = false)
            "mute", "unmute" -> events.fire(json.optString("event"), once = false)
            "progress" -> onProgress(json.optLong("positionMs"), json.optLong("durationMs"))
            "complete" -> onComplete()
            "error" -> onPlayerError(json.optInt("code", 405))
        }
    }

    private fun onProgress(position: Long, mediaDuration: Long) {
        positionMs = position
        // A positive length from the page overrides the VAST duration, so quartiles follow the
        // real file.
        if (mediaDuration > 0) duration = mediaDuration.milliseconds
        impressionGate.onPlaybackProgress(position.milliseconds)
        val total = duration.inWholeMilliseconds
        if (total > 0) {
            // Each quartile is once-only, so a jump past several marks fires each one once; for
            // 20,000 ms the marks are 5,000, 10,000 and 15,000 ms.
            if (position >= total / 4) coordinator?.fire("firstQuartile")
            if (position >= total / 2) coordinator?.fire("midpoint")
            if (position >= total * 3 / 4) coordinator?.fire("thirdQuartile")
        }
        // Countdown is remaining whole seconds plus one: total 20,000 and position 14,500 give
        // 5,500 / 1000 + 1 = 6; an unknown total shows nothing. Skip shows once position reaches
        // skipAfter.
        val skipAt = skipAfter()
        uiState.value = uiState.value.copy(
            countdown = if (total > 0) ((total - position) / 1000 + 1).coerceAtLeast(0).toString() else "",
            skipVisible = skipAt != null && position >= skipAt.inWholeMilliseconds,
        )
    }

    /** When the user may skip: the skip floor for an interstitial; for a rewarded ad only an explicit offset. */
    private fun skipAfter(): Duration? {
        // A missing player config or skip delay becomes Duration.INFINITE before a resolver sees
        // it.
        val playerSkip = playerConfig?.skipDelay ?: Duration.INFINITE
        // Rewarded and interstitial ads use different resolvers; both get the VAST offset, a time
        // or a percent, and the current duration.
        return if (isRewarded) resolveRewardedSkipOffset(playerSkip, vast?.skipOffset, duration)
        else resolveSkipFloor(playerSkip, vast?.skipOffset, duration)
    }

    private fun onComplete() {
        // A second "complete" message changes nothing.
        if (videoCompleted) return
        videoCompleted = true
        // Stops the escape hatch so it cannot act after a normal end.
        escapeHatchJob?.cancel()
        coordinator?.fire("complete")
        impressionGate.onCompletedWhileVisible(duration)
        // The reward goes out before end cards, and only for a rewarded ad that played to the end.
        if (isRewarded) listener.onComplete()
        presentEndCards(fromSkip = false)
    }

    private fun onPlayerError(code: Int) {
        vast?.let { eventTracker.fire(it.errors, VastMacros.base() + ("ERRORCODE" to code.toString())) }
        rendererTelemetry.track("renderer_render_failed", "video_error", errorCode = code)
        // Before the ad is visible an error only sends tracking and telemetry; once visible, the
        // user moves to end cards, or the ad closes.
        if (phase == Phase.VISIBLE) presentEndCards(fromSkip = false)
    }

    /** The end cards after the video or a skip; with none, the ad closes. */
    fun presentEndCards(fromSkip: Boolean) {
        webView.pauseVideo()
        // Telemetry only: skipping an unfinished rewarded video is recorded as a lost reward, with
        // no listener call.
        if (fromSkip && isRewarded && !videoCompleted) rendererTelemetry.track("fullscreen_reward_forfeit")
        // With no controller, or no first card, the container is dismissed.
        if (endCardController?.cardAt(0) == null) {
            dismissContainer()
            return
        }
        endCardsPresented = true
        showEndCard(0)
    }

    fun showEndCard(index: Int) {
        val card = endCardController?.cardAt(index) ?: return
        endCardIndex = index
        webView.loadEndCardHtml(card.html)
        eventTracker.fire(card.creativeViewUrls, VastMacros.base())
        // End-card mode shows close at once and clears skip, countdown and CTA.
        uiState.value = uiState.value.copy(endCardMode = true, closeVisible = true, skipVisible = false, countdown = "", ctaVisible = false)
    }

    fun leaveCurrentEndCard() {
        // Resets the flag so the next card starts unclicked; a card left without a click is only
        // logged.
        if (!endCardClicked) logger.d("End card $endCardIndex left without a click")
        endCardClicked = false
    }

    /** A link the user tapped inside an end card: opened, and the card's click tracked. */
    fun routeEndCardCreativeClick(url: String, touchedAtMs: Long): Boolean {
        // The card is looked up by the current index; with no card the URL still opens, but
        // nothing is tracked.
        val card = endCardController?.cardAt(endCardIndex)
        var opened = false
        // openClickThrough calls the lambda before returning when the URL opens, so opened is
        // already set at the return.
        openClickThrough(url) {
            opened = true
            endCardClicked = true
            card?.let { eventTracker.fireClickTrackings(it.clickTrackingUrls, clickMacros(), endCardIndex) }
        }
        return opened
    }

    fun openLinearClickThrough() {
        val ad = vast ?: return
        val url = ad.clickThrough ?: return
        // With no VAST or no click-through, the tap does nothing.
        openClickThrough(url) { eventTracker.fire(ad.clickTrackings, clickMacros()) }
    }

    fun openClickThrough(url: String, onOpened: () -> Unit) {
        // Click tracking and onClick happen only when the handler opens the URL; a failure is only
        // logged.
        externalLinkHandler(url).onSuccess {
            onOpened()
            listener.onClick()
        }.onFailure { logger.w("Could not open the click-through") }
    }

    /**
     * Returns whether the dismiss function closed the container; observePostLoadError reports
     * onHide itself when it returns false.
     */
    fun dismissContainer(): Boolean = dismiss()

    override fun destroy() {
        if (destroyed) return
        destroyed = true
        // Cancels pending work in the scope, including the impression wait and present's
        // coroutine, which rethrows the cancellation instead of reporting.
        scope.coroutineContext.cancelChildren()
        // The rest waits for destroyMediaLeaseTask to finish, then runs in a new coroutine on the
        // same scope, which cancelChildren leaves usable.
        scope.async(block = destroyMediaLeaseTask(this)).invokeOnCompletion {
            scope.launch {
                visibilityTracker.destroy()
                omidSession?.finish()
                webView.destroy()
            }
        }
    }

    private companion object {
        /**
         * LOAD_TIMEOUT bounds load; MIN_ESCAPE and ESCAPE_GRACE shape the escape window set in
         * onAdVisible.
         */
        val LOAD_TIMEOUT = 15.seconds
        val MIN_ESCAPE = 5.seconds
        val ESCAPE_GRACE = 5.seconds
    }
}
