/*
 * Placement kinds, each paired with the exact string used to look it up.
 */
package co.gartelor.sdk.api

/**
 * The type of placement to display
 */
enum class GartelorPlacementType(val value: String) {
    REWARD_HUB("reward_hub"),
    POPUP("popup"),
    BANNER("banner"),
    ;

    companion object {
        /**
         * The match is exact and case-sensitive, so "Popup" or "reward-hub" returns null.
         */
        fun fromString(value: String): GartelorPlacementType? {
            return GartelorPlacementType.values().find { it.value == value }
        }
    }
}
