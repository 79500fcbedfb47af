/*
 * Maps a numeric index to a tracking event type carrying the given id and sends it through
 * Gartelor.trackEvent.
 */
package unnamed

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorTrackingEventType

public suspend fun trackEventCoroutine(typeIndex: Int, id: String) {
    // 0 selects grant delivered, 1 notification click, and any other value, negatives included,
    // promo load.
    val eventType = when (typeIndex) {
        0 -> GartelorTrackingEventType.InGameRewardGrantDelivered(id)
        1 -> GartelorTrackingEventType.NotificationClick(id)
        else -> GartelorTrackingEventType.PromoLoad(id)
    }
    Gartelor.trackEvent(eventType)
}
