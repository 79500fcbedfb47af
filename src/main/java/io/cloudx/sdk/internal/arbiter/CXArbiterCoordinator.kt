package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.randomUUID

/**
 * Picks the bid that earns the most per impression; on a tie the earlier bid wins, and a bid of
 * unknown revenue counts as earning nothing. No bid: the result's platform is NONE.
 */
internal object CXArbiterCoordinator {
    private val logger = CXLogger.forComponent("CXArbiterCoordinator")

    private data class Result(
        override val bidId: String?,
        override val id: String,
        override val platform: CloudXArbiterPlatform,
        override val platformName: String,
        override val extras: Map<String, String>,
    ) : CloudXArbiterResult

    fun arbitrate(configuration: CloudXArbiterConfiguration, listener: CloudXArbiterListener) {
        val id = randomUUID()
        val winner = configuration.bids.withIndex()
            .maxWithOrNull(compareBy<IndexedValue<CloudXArbiterBid>> { it.value.revenuePerImpressionUsd ?: 0.0 }
                .thenByDescending { it.index })
            ?.value
        val result = if (winner == null) {
            Result(null, id, CloudXArbiterPlatform.NONE, CloudXArbiterPlatform.NONE.name, emptyMap())
        } else {
            Result(winner.id, id, winner.platform, winner.platformName, winner.extras)
        }
        logger.i("Arbiter $id: ${configuration.bids.size} bids, winner ${result.platformName} ${winner?.revenuePerImpressionUsd}")
        listener.onCompleted(result)
    }
}
