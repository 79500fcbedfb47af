/*
 * Screens with their string values; fromString returns null unless the text matches exactly, such
 * as "offer".
 */
package co.gartelor.sdk.api

enum class GartelorScreen(val value: String) {
    LINKING("linking"),
    REWARD_HUB("reward_hub"),
    OFFER("offer");

    companion object {
        fun fromString(value: String): GartelorScreen? {
            return GartelorScreen.values().find { it.value == value }
        }
    }
}
