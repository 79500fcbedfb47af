/*
 * Serializable record of a session id, the first session's id, the session index and its start
 * timestamp.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class SessionDetails(
  val sessionId: String,
  val firstSessionId: String,
  val sessionIndex: Int,
  val sessionStartTimestampUs: Long,
)
