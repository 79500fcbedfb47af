package unnamed

import co.gartelor.sdk.api.GartelorStatus

/**
 * Snapshot of the state the SDK screen is rendered from.
 */
data class SdkScreenState(
    val status: GartelorStatus,
    val linkingUrl: String? = null,
    val rewardHubUrl: String? = null,
    val offerUrl: String? = null,
)
