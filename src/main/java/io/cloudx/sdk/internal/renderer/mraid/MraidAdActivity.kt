/*
 * Presents full-screen MRAID creatives: MraidAdActivity hosts the creative's WebView and a close
 * button, and MraidFullscreenWatchdog reports stalls through telemetry. State lives in companion
 * flows shared by the renderer and the activity, so one presentation runs at a time. show resets
 * the close and orientation flags. The renderer then sets creativeReady, closeAllowed and
 * orientation while the activity polls them on its main looper. The FullscreenPresentationSlot
 * launches and dismisses the activity; the activity registers with it on create and reports back
 * with the same id on destroy.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import io.cloudx.sdk.internal.renderer.FULLSCREEN_DEFAULT_ORIENTATION
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.padForSafeArea
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Shows an MRAID creative in full screen, once per presentation. */
internal fun interface FullscreenPresenter {
    /** Suspends until the presentation ends; [onClose] runs once the creative is visible. */
    suspend fun present(context: Context, view: MraidWebView, closeButtonDelay: Duration, onClose: () -> Unit)
}

/**
 * The full-screen MRAID container: the creative's WebView and a close button, which shows after the
 * close delay (a rewarded creative's once [markCloseAllowed]). Its presentation is the one of [slot].
 */
internal class MraidAdActivity : Activity() {
    /**
     * Id handed out by slot.onActivityCreated and passed back to onActivityDestroyed.
     */
    private var presentationId = 0L
    private var presentation: MraidPresentation? = null
    /**
     * Limits onVisible to one call per activity, even though onResume runs again after each pause.
     */
    private var visibleReported = false
    private lateinit var closeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a current payload there is nothing to show, so the activity finishes at once.
        // presentation stays null, which also makes onDestroy skip the slot.
        val current = slot.currentPayload ?: return finish()
        presentation = current
        presentationId = slot.onActivityCreated(this)
        requestedOrientation = orientation.value
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        (current.webView.parent as? ViewGroup)?.removeView(current.webView)
        root.addView(current.webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        closeButton = Button(this).apply {
            text = "Close"
            visibility = View.GONE
            setOnClickListener { slot.requestDismiss() }
        }
        root.addView(closeButton, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        // The close button overlays the creative, so it is declared to Open Measurement as a
        // friendly obstruction.
        current.webView.addOmidFriendlyObstruction(closeButton)
        root.padForSafeArea()
        setContentView(root)
        // The creative stays invisible until markCreativeReady; watch shows it once the flag turns
        // true.
        current.webView.visibility = if (creativeReady.value) View.VISIBLE else View.INVISIBLE
        // Non-rewarded ads allow closing after the delay: a 5-second delay posts the change after
        // 5000 ms. Rewarded ads wait for markCloseAllowed instead.
        if (!current.isRewarded) root.postDelayed({ closeAllowed.value = true }, current.closeButtonDelay.inWholeMilliseconds)
        watch(root)
    }

    /**
     * Polls the shared flags every 100 ms on the main thread rather than collecting them, and
     * stops rescheduling once the activity is finishing. The creative is only ever made visible
     * here, never hidden again.
     */
    private fun watch(root: View) {
        val current = presentation ?: return
        root.post(object : Runnable {
            override fun run() {
                if (isFinishing) return
                if (creativeReady.value) current.webView.visibility = View.VISIBLE
                closeButton.visibility = if (closeAllowed.value) View.VISIBLE else View.GONE
                // Applies orientation changes the creative requests mid-presentation; the
                // comparison avoids re-setting an unchanged value.
                if (requestedOrientation != orientation.value) requestedOrientation = orientation.value
                root.postDelayed(this, 100L)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Feeds presentationForeground so callers know the creative is on screen; onPause and
        // onDestroy set it back to false.
        foreground.value = true
        if (!visibleReported) {
            visibleReported = true
            presentation?.onVisible?.invoke()
        }
    }

    override fun onPause() {
        foreground.value = false
        super.onPause()
    }

    @Deprecated("Back closes the ad only once the close button shows")
    override fun onBackPressed() {
        // Back is ignored until closing is allowed, matching when the close button shows.
        if (closeAllowed.value) slot.requestDismiss()
    }

    override fun onDestroy() {
        foreground.value = false
        (presentation?.webView?.parent as? ViewGroup)?.removeView(presentation?.webView)
        // Passing isFinishing lets the slot tell a finishing activity from one destroyed for
        // another reason.
        if (presentation != null) slot.onActivityDestroyed(this, presentationId, isFinishing)
        super.onDestroy()
    }

    /**
     * These flows are shared by every activity instance and by the renderer, which is why show
     * resets them for each presentation.
     */
    companion object {
        private val slot = FullscreenPresentationSlot<MraidPresentation>(MraidAdActivity::class.java)
        private val foreground = MutableStateFlow(false)
        private val creativeReady = MutableStateFlow(false)
        private val closeAllowed = MutableStateFlow(false)
        private val orientation = MutableStateFlow(FULLSCREEN_DEFAULT_ORIENTATION)

        /** Whether the presented creative is in the foreground now. */
        val presentationForeground: StateFlow<Boolean> = foreground.asStateFlow()

        /** Presents [presentation] and suspends until it is dismissed or its activity ends. */
        suspend fun show(context: Context, presentation: MraidPresentation) {
            // Reset before showing so flags from a previous presentation don't carry into this
            // one.
            closeAllowed.value = false
            orientation.value = FULLSCREEN_DEFAULT_ORIENTATION
            try {
                slot.show(context, presentation)
            } finally {
                // Done in finally so the ready flag clears even when show is cancelled or throws.
                creativeReady.value = false
            }
        }

        fun dismissCurrent(): Boolean = slot.dismissCurrent()

        fun markCreativeReady() {
            creativeReady.value = true
        }

        fun markCloseAllowed() {
            closeAllowed.value = true
        }

        /**
         * Maps the MRAID forceOrientation value. 'portrait' or 'landscape' force the sensor
         * variant whatever allowOrientationChange says. Any other value, such as 'none', gives the
         * default orientation when changes are allowed and locks the current one when they are
         * not.
         */
        fun setOrientationProperties(allowOrientationChange: Boolean, forceOrientation: String) {
            orientation.value = when (forceOrientation) {
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                else -> if (allowOrientationChange) FULLSCREEN_DEFAULT_ORIENTATION else ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }
        }
    }
}

/** Tells of full-screen MRAID presentations that stall: not ready, not visible or not impressed in time. */
internal class MraidFullscreenWatchdog(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val closeButtonDelay: Duration,
    private val rendererTelemetry: io.cloudx.sdk.internal.renderer.RendererTelemetry,
) {
    /**
     * The single pending stall timer; each arm or cancel replaces or stops it.
     */
    private var job: kotlinx.coroutines.Job? = null

    /**
     * Cancels any earlier timer, so at most one stall report is pending. If the job is not
     * cancelled within timeoutMs, the event named by type goes to telemetry.
     */
    private fun arm(timeoutMs: Long, type: String) {
        job?.cancel()
        job = scope.launch {
            kotlinx.coroutines.delay(timeoutMs)
            rendererTelemetry.track(type)
        }
    }

    fun onLoadStarted() = arm(LOAD_STALL_MS, "fullscreen_load_stalled")
    fun onLoadFailed() { job?.cancel() }
    fun onShowCalled() = arm(PRESENT_STALL_MS, "fullscreen_present_stalled")
    /**
     * Becoming ready ends a load stall, but if show was already called, the presentation timer
     * stays armed.
     */
    fun onMraidReady(showCalled: Boolean) { if (!showCalled) job?.cancel() }
    fun onAdVisible(impressionFired: Boolean) {
        // The impression deadline covers the close delay plus a grace period: a 5-second close
        // delay arms a 7000 ms timer.
        if (impressionFired) job?.cancel() else arm(closeButtonDelay.inWholeMilliseconds + IMPRESSION_GRACE_MS, "fullscreen_impression_stalled")
    }
    fun onImpression() { job?.cancel() }
    fun onPresentationEnded() { job?.cancel() }
    fun destroy() { job?.cancel() }

    private companion object {
        /**
         * Stall timeouts in milliseconds: load, presentation, and the grace added after the close
         * delay.
         */
        const val LOAD_STALL_MS = 10_000L
        const val PRESENT_STALL_MS = 5_000L
        const val IMPRESSION_GRACE_MS = 2_000L
    }
}
