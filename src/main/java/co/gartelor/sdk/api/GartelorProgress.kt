package co.gartelor.sdk.api

/**
 * The player progress
 *
 * @param id Progress' id
 * @param timestamp The timestamp of the progress
 */
data class GartelorProgress(
    val id: String,
    val timestamp: String,
    val username: String? = null,
    val balance: GartelorRewardPoints,
    val earned: GartelorRewardPoints,
    val pending: List<GartelorTask>,
    val completed: List<GartelorCompletedTask>,
    val expired: List<GartelorTask>
)
