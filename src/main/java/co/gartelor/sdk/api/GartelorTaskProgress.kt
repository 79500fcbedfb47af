package co.gartelor.sdk.api

/** Task progress as a value toward a target. */
public data class GartelorTaskProgress(
    public val value: Long,
    public val target: Long,
)
