/*
 * Serializable pair of an error code and its message text.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeErrorResponse(
  val code: String,
  val message: String,
)
