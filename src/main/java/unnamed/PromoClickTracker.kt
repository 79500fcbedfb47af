/*
 * Reports a PromoClick tracking event when invoked, with its label chosen by the code given at
 * construction: 1 is eligible, 2 linked and 3 hidden.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

internal class PromoClickTracker(private val eventType: Int) : suspend () -> Unit {
    override suspend fun invoke() {
        Gartelor.trackEvent(
            GartelorTrackingEventType.PromoClick(
                when (eventType) {
                    1 -> "eligible"
                    2 -> "linked"
                    3 -> "hidden"
                    else -> throw NullPointerException()
                }
            )
        )
    }
}
