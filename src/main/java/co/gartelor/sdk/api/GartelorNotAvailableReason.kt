/*
 * Maps reason strings to enum constants; fromString needs an exact, case-sensitive match and gives
 * null otherwise, never UNKNOWN.
 */
package co.gartelor.sdk.api

enum class GartelorNotAvailableReason(val value: String) {
    HOLDOUT("holdout"),
    DISABLED("disabled"),
    UNKNOWN("unknown");

    companion object {
        fun fromString(value: String): GartelorNotAvailableReason? {
            return GartelorNotAvailableReason.values().find { it.value == value }
        }
    }
}
