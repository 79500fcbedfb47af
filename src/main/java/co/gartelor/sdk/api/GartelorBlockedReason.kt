package co.gartelor.sdk.api

/** Why a user is blocked. */
enum class GartelorBlockedReason(val value: String) {
  BANNED("banned"),
  REVOKED("revoked"),
  UNKNOWN("unknown"),
  ;

  companion object {
    /** The enum constant whose `value` matches, or null. */
    fun fromString(value: String): GartelorBlockedReason? = entries.firstOrNull { it.value == value }
  }
}
