/*
 * Function object that logs each linking error through the shared Gartelor logger.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.error

object LinkingErrorLogger : (GartelorError) -> Unit {

    override fun invoke(error: GartelorError) {
        Gartelor.logger.error("Gartelor.Linking", "Linking failed: $error")
    }
}
