/*
 * Serializable event batch; version falls back to 1 and events to an empty list when they are not
 * given.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class TrackingEventsListDto(
  val version: Int = 1,
  val events: List<TrackingEvent> = emptyList(),
)
