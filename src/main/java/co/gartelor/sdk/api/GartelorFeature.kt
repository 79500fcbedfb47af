package co.gartelor.sdk.api

/** A feature that the host or the backend can disable. */
enum class GartelorFeature(val value: String) {
    NOTIFICATIONS("notifications");

    companion object {
        /** Exact match on value; unknown strings give null. */
        fun fromString(value: String): GartelorFeature? = entries.firstOrNull { it.value == value }
    }
}
