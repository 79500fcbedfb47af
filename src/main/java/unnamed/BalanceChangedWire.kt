/*
 * Holds an id together with two RewardPoints values, balance and change.
 */
package unnamed

internal data class BalanceChangedWire(
    val id: String,
    val balance: RewardPoints,
    val change: RewardPoints
)
