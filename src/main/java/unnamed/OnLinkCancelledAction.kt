package unnamed

import co.gartelor.sdk.api.Gartelor

/**
 * Takes no arguments and forwards each call to Gartelor.onLinkCancelled.
 */
internal class OnLinkCancelledAction : () -> Unit {
    override fun invoke() {
        Gartelor.onLinkCancelled()
    }
}
