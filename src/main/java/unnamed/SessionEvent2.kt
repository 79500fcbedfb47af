/*
 * Holds the data of a session-start event. Equality compares only its two fields, while its hash
 * and text also include the fixed SESSION_START event type.
 */
package unnamed

/**
 * Event logged when a session is started.
 */
internal class SessionEvent2(
  public val sessionData: SessionData,
  public val applicationInfo: ApplicationInfo
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SessionEvent2) return false
    return sessionData == other.sessionData && applicationInfo == other.applicationInfo
  }

  override fun hashCode(): Int {
    // Starting from the constant type changes the hash value but not which objects hash alike.
    var result = EventType.SESSION_START.hashCode()
    result = 31 * result + sessionData.hashCode()
    result = 31 * result + applicationInfo.hashCode()
    return result
  }

  override fun toString(): String =
    "SessionEvent(eventType=${EventType.SESSION_START}, sessionData=$sessionData, applicationInfo=$applicationInfo)"
}
