/*
 * Serializable request body that wraps a list of tracking events.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class TrackingEventsRequest(
    val events: List<TrackingEvent>
)
