/*
 * Serializable session state; background time and process map default to null.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionData(
    val sessionDetails: SessionDetails,
    val backgroundTime: TimeSpan? = null,
    val processDataMap: Map<String, ProcessData>? = null
)
