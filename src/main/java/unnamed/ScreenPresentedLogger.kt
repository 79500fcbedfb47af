package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.info

/**
 * Screen presented handler that just logs the screen.
 */
object ScreenPresentedLogger : (GartelorScreen) -> Unit {
    override fun invoke(screen: GartelorScreen) {
        Gartelor.logger.info(TAG, "Screen presented: $screen")
    }

    private const val TAG = "Gartelor.WebView"
}
