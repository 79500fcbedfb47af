package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorStatus
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.hasRawReasonDriftFrom
import co.gartelor.sdk.api.isEquivalentTo

/**
 * Applies the outcome of a `/state` response. It ignores an answer older than the newest one already
 * applied, stores the new state and fires the status / raw-reason listeners. When the status changed, it
 * starts polling while linked and routes the "link completed" hand-off.
 *
 * Returns true only when this apply completed a link, that is a transition from a known, not-linked status
 * into a linked one while [allowLinkCompleted] is set.
 */
internal class LinkStateUpdate(
    private val owner: GartelorController,
    /** `p` of the `/state` answer. It is compared against the newest processed one so that a stale, older
     *  reply that lands after a newer one is ignored. A null value is never gated. */
    private val answerP: String?,
    private val newState: SdkScreenState,
    private val status: GartelorStatus,
    /** Allows firing "link completed" on a transition into a linked status. */
    private val allowLinkCompleted: Boolean = false,
) {
    suspend operator fun invoke(): Boolean {
        // Captured before the state is overwritten. Every transition check below compares against
        // this earlier status.
        val current = owner.status.status
        // Two concurrent /state callers can finish in reverse order, so an older answer may arrive last.
        // Skip the apply if the incoming `p` is older than the newest one already processed.
        val current_p = owner.linkingMessage
        // Compared as strings, so the order is lexicographic: "9" sorts after "10". `p` values
        // only order correctly if they compare as text.
        if (current_p != null && answerP != null && answerP < current_p) {
            owner.logger.debug(TAG, "Ignoring a /state answer computed before the newest one applied (${answerP} < ${owner.linkingMessage}); keeping $current")
            return false
        }
        // The new state is stored before any listener fires, so listeners that read the owner's
        // status already see it.
        owner.status = newState
        // Remember the newest processed port so a later-arriving older answer is ignored above (a
        // null `answerP` never advances it).
        if (answerP != null) owner.linkingMessage = maxOf(answerP, owner.linkingMessage ?: answerP)

        // Only a change under the status equivalence counts as a transition. A status that differs only
        // in its raw reason is reported to the raw-reason listener alone (below).
        val signalChanged = !current.isEquivalentTo(status)
        val hasChanged = signalChanged

        if (hasChanged) {
            Gartelor.invokeOnStatusChanged(status)
        } else if ((status).hasRawReasonDriftFrom(current)) {
            // Notify-only: fire the raw-reason observer without reporting a status change.
            Gartelor.invokeOnRawReasonChanged(status)
        }

        if (hasChanged) {
            // Polling is tied to the new status being linked.
            if (status is GartelorStatus.Linked) {
                // Polling starts only when the stored polling flag is set. Leaving the linked
                // status does not stop it here.
                if (owner.syncManager.loadPollingFlag()) owner.syncManager.start()
            }
            // "Link completed" hand-off: fire only on a transition from a known, not-linked status into a
            // linked one, so it runs once per link and not on every refresh while linked. While an in-app
            // screen is active, the value is kept in `pendingUrl` instead.
            val justLinked = allowLinkCompleted && current !is GartelorStatus.NotInitialized && current !is GartelorStatus.Linked && status is GartelorStatus.Linked
            if (justLinked) {
                // `justLinked` already required `status` to be Linked, so this cast cannot fail.
                val url = (status as GartelorStatus.Linked).linkedAt
                // While a screen is active, the link-completed listener is not called in this
                // apply.
                if (owner.inAppScreens.currentScreen != null) owner.pendingUrl = url
                else Gartelor.invokeOnLinkCompleted(url)
            }
            // A raw-reason-only change falls through and returns false.
            return justLinked
        }
        return false
    }

    private companion object { const val TAG = "Gartelor.Linking" }
}
