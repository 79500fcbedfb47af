/*
 * Deferred callback that reports one stored error to the SDK's link-failure or general error
 * handler.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError

class ErrorNotifier(
    private val error: GartelorError,
    private val mode: Int,
) : () -> Unit {
    override fun invoke() {
        // Only mode 0 reaches onLinkFailed; any other value goes to onError.
        when (mode) {
            0 -> Gartelor.onLinkFailed.invoke(error)
            else -> Gartelor.onError.invoke(error)
        }
    }
}
