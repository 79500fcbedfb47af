package co.gartelor.sdk.api

/** Immutable campaign task. */
public data class GartelorTask(
    public val id: String,
    public val kind: String,
    public val title: String,
    public val reward: GartelorRewardPoints,
    public val progress: GartelorTaskProgress? = null,
    public val rewardDropsAt: String? = null,
)
