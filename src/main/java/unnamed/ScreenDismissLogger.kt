package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.info

/** Logs which in-app screen was dismissed and with which result. */
internal object ScreenDismissLogger : (GartelorScreen, GartelorInAppScreenResult) -> Unit {

    override fun invoke(screen: GartelorScreen, dismissResult: GartelorInAppScreenResult) {
        // The screen and result appear through their string forms under the Gartelor.WebView tag.
        Gartelor.logger.info("Gartelor.WebView", "Screen dismissed: $screen ($dismissResult)")
    }

}
