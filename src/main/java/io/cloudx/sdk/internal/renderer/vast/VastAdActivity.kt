/*
 * Hosts a VAST presentation full screen. onCreate moves the player WebView into a new layout,
 * stacks tap surfaces and buttons over it, and hands them to the presentation's listener. It then
 * mirrors the presentation's uiState flow into their visibility and the countdown text. User input
 * goes back through the listener, and the companion's FullscreenPresentationSlot launches the
 * activity and tracks its lifetime.
 */
package io.cloudx.sdk.internal.renderer.vast

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import io.cloudx.sdk.internal.renderer.FullscreenPresentationSlot
import io.cloudx.sdk.internal.renderer.padForSafeArea
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The full-screen VAST container: the player, a countdown, skip, call-to-action and close buttons,
 * and tap surfaces over the video and the end cards. Its presentation is the one of [slot].
 */
internal class VastAdActivity : Activity() {
    /**
     * Collects uiState for this activity instance; cancelled in onDestroy so collection stops with
     * the activity.
     */
    private val scope = MainScope()
    private var presentationId = 0L
    private var presentation: VastPresentation? = null
    private var visibleReported = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No payload means nothing to present, so the activity finishes and onDestroy skips the
        // slot.
        val current = slot.currentPayload ?: return finish()
        presentation = current
        presentationId = slot.onActivityCreated(this)
        val listener = current.listener
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        (current.webView.parent as? ViewGroup)?.removeView(current.webView)
        // The WebView was first detached from any earlier parent, since a view can belong to only
        // one.
        root.addView(current.webView, FrameLayout.LayoutParams(MATCH, MATCH))
        val videoTapCatcher = View(this).apply { setOnClickListener { listener.onVideoClick() } }
        val endCardTapCatcher = View(this).apply { setOnClickListener { listener.onEndCardClick() }; visibility = View.GONE }
        val countdown = TextView(this).apply { setTextColor(Color.WHITE) }
        val skip = Button(this).apply { text = "Skip"; visibility = View.GONE; setOnClickListener { listener.onSkip() } }
        val cta = Button(this).apply { text = "Learn more"; visibility = View.GONE; setOnClickListener { listener.onCtaClick() } }
        val close = Button(this).apply { text = "Close"; visibility = View.GONE; setOnClickListener { listener.onClose() } }
        // Children stack in add order. Both tap surfaces lie over the video, and the countdown and
        // buttons are added later, so they sit above the surfaces and get their own taps.
        root.addView(videoTapCatcher, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(endCardTapCatcher, FrameLayout.LayoutParams(MATCH, MATCH))
        root.addView(countdown, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.START))
        root.addView(close, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.END))
        root.addView(skip, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.END))
        root.addView(cta, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.START))
        root.padForSafeArea()
        setContentView(root)
        // The listener gets direct references to the overlay views, in addition to the uiState
        // updates collected below.
        listener.onControlsReady(VastOverlayControls(close, countdown, skip, cta, videoTapCatcher, endCardTapCatcher))
        scope.launch {
            current.uiState.collect { ui ->
                close.visibility = if (ui.closeVisible) View.VISIBLE else View.GONE
                skip.visibility = if (ui.skipVisible) View.VISIBLE else View.GONE
                cta.visibility = if (ui.ctaVisible) View.VISIBLE else View.GONE
                countdown.text = ui.countdown
                // Exactly one tap surface is visible: the video one during playback, the end-card
                // one in end-card mode.
                videoTapCatcher.visibility = if (ui.endCardMode) View.GONE else View.VISIBLE
                endCardTapCatcher.visibility = if (ui.endCardMode) View.VISIBLE else View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Video pauses and resumes with the activity. onVisible is reported once per activity, on
        // its first resume.
        presentation?.webView?.resumeVideo()
        if (!visibleReported) {
            visibleReported = true
            presentation?.listener?.onVisible()
        }
    }

    override fun onPause() {
        presentation?.webView?.pauseVideo()
        super.onPause()
    }

    @Deprecated("Back closes the ad only once the close button shows")
    override fun onBackPressed() {
        // Back acts only while the close button is visible, and then goes through the same onClose
        // as the button.
        if (presentation?.uiState?.value?.closeVisible == true) presentation?.listener?.onClose()
    }

    override fun onDestroy() {
        scope.cancel()
        (presentation?.webView?.parent as? ViewGroup)?.removeView(presentation?.webView)
        // Passing isFinishing lets the slot tell a finishing activity from one destroyed for
        // another reason.
        if (presentation != null) slot.onActivityDestroyed(this, presentationId, isFinishing)
        super.onDestroy()
    }

    companion object {
        private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        private val slot = FullscreenPresentationSlot<VastPresentation>(VastAdActivity::class.java)

        /** Presents [presentation] and suspends until it is dismissed or its activity ends. */
        suspend fun show(context: Context, presentation: VastPresentation) = slot.show(context, presentation)

        fun dismissCurrent(): Boolean = slot.dismissCurrent()
    }
}
