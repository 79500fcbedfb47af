/*
 * Translates presentation-container callbacks into state changes on the ad. Skip ends the linear
 * phase and presents end cards. Close advances through end cards one index at a time until none
 * remain, then dismisses the container. Clicks open click-through URLs. Whenever controls are
 * ready, the overlay views are re-registered as OMID friendly obstructions.
 */
package io.cloudx.sdk.internal.renderer.vast

import com.iab.omid.library.cloudxio.adsession.FriendlyObstructionPurpose

/**
 * Forwards the renderer container's events to the ad.
 */
internal class VastFullscreenAdContainerListener(
    private val ad: VastFullscreenAd,
) : VastPresentation.Listener {

    /** Container became visible. */
    override fun onVisible() {
        ad.onAdVisible()
    }

    override fun onSkip() {
        // Ignored when already in end-card mode.
        if (ad.phase == VastFullscreenAd.Phase.VISIBLE && !ad.endCardsPresented) {
            // Skip tracking fires before the end cards appear, and the escape-hatch job is
            // cancelled so it cannot later set the close button visible.
            ad.coordinator?.fireSkip()
            ad.escapeHatchJob?.cancel()
            ad.presentEndCards(fromSkip = true)
        }
    }

    override fun onCtaClick() = ad.openLinearClickThrough()

    override fun onVideoClick() = ad.openLinearClickThrough()

    override fun onEndCardClick() {
        // Returns silently when there is no controller, no card at the current index, or no
        // click-through URL.
        val card = ad.endCardController?.cardAt(ad.endCardIndex) ?: return
        val url = card.clickThroughUrl ?: return
        ad.openClickThrough(url) {
            // Marking and click tracking run inside the callback passed to openClickThrough, not
            // before it.
            ad.endCardClicked = true
            ad.eventTracker.fireClickTrackings(card.clickTrackingUrls, ad.clickMacros(), ad.endCardIndex)
        }
    }

    override fun onClose() {
        if (ad.phase != VastFullscreenAd.Phase.VISIBLE) return
        if (!ad.endCardsPresented) {
            // Before end cards, close fires the coordinator's close tracking; afterwards the
            // current end card is left first.
            ad.coordinator?.fireClose()
        } else {
            ad.leaveCurrentEndCard()
        }
        // If cardAt of the next index is non-null that card is shown; otherwise the container is
        // dismissed.
        val next = ad.endCardIndex + 1
        val nextCard = ad.endCardController?.cardAt(next)
        if (nextCard != null) {
            ad.showEndCard(next)
        } else {
            ad.dismissContainer()
        }
    }

    /** Container created its overlay chrome; register it as friendly obstructions. */
    override fun onControlsReady(controls: VastOverlayControls) {
        val session = ad.omidSession ?: return
        // Clearing first keeps repeated onControlsReady calls from stacking duplicate
        // registrations.
        session.removeAllFriendlyObstructions()
        session.addFriendlyObstruction(
            controls.close, FriendlyObstructionPurpose.CLOSE_AD, "SDK close button",
        )
        session.addFriendlyObstruction(
            controls.countdown, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SDK countdown",
        )
        session.addFriendlyObstruction(
            controls.skip, FriendlyObstructionPurpose.VIDEO_CONTROLS, "SDK skip button",
        )
        // The CTA view is optional and is registered only when present.
        controls.cta?.let {
            session.addFriendlyObstruction(it, FriendlyObstructionPurpose.OTHER, "SDK CTA")
        }
        // Click surfaces.
        session.addFriendlyObstruction(
            controls.videoTapCatcher, FriendlyObstructionPurpose.OTHER, "SDK video tap surface",
        )
        session.addFriendlyObstruction(
            controls.endCardTapCatcher, FriendlyObstructionPurpose.OTHER, "SDK end card tap surface",
        )
    }
}
