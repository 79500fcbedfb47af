/*
 * Maps display strings to enum constants; fromString never returns null, falling back to POPUP for
 * null or unrecognized input.
 */
package co.gartelor.sdk.api

enum class GartelorNotificationDisplay(val value: String) {
    POPUP("popup"),
    TRAY("tray");

    companion object {
        fun fromString(value: String?): GartelorNotificationDisplay {
            return GartelorNotificationDisplay.values().find { it.value == value } ?: POPUP
        }
    }
}
