/*
 * Serializable payload flagging whether bridge progress exists, with an optional progress object
 * that defaults to null.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeProgressUpdatedResponse(
    val hasProgress: Boolean,
    val progress: BridgeProgressResponse? = null,
)
