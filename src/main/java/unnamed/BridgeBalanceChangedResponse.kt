/*
 * Serializable record pairing an id with balance and change amounts.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
internal data class BridgeBalanceChangedResponse(
    val id: String,
    val balance: MoneyAmount,
    val change: MoneyAmount
)
