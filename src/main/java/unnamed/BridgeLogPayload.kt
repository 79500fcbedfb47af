/*
 * Serializable log entry carrying level, tag, message and timestamp as strings.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeLogPayload(
    val level: String,
    val tag: String,
    val message: String,
    val timestamp: String,
)
