/*
 * Serializable response holding a list of notification strings.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeNotificationsResponse(
    val notifications: List<String>,
)
