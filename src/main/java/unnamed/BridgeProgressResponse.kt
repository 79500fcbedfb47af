/*
 * Serializable progress model holding an id, timestamp, optional username, balance and earned
 * amounts, and three reward lists split into pending, completed and expired. Equality, hashing and
 * text output all cover the same eight properties, so two responses built from identical payloads
 * compare and hash alike.
 */
package unnamed

import kotlinx.serialization.Serializable

/**
 * Progress response from Bridge including reward states
 */
@Serializable
public class BridgeProgressResponse(
    public val id: String,
    public val timestamp: String,
    public val username: String? = null,
    public val balance: MoneyAmount,
    public val earned: MoneyAmount,
    public val pending: List<PendingReward>,
    public val completed: List<CompletedReward>,
    public val expired: List<ExpiredReward>
) {
    /**
     * Lists compare element by element in order, so the same rewards in a different order make two
     * responses unequal.
     */
    override fun equals(other: Any?): Boolean =
        this === other || (other is BridgeProgressResponse &&
            id == other.id &&
            timestamp == other.timestamp &&
            username == other.username &&
            balance == other.balance &&
            earned == other.earned &&
            pending == other.pending &&
            completed == other.completed &&
            expired == other.expired)
    /**
     * Folds the fields in declaration order with multiplier 31; a null username contributes 0.
     */
    override fun hashCode(): Int =
        31 * (
            31 * (
                31 * (
                    31 * (
                        31 * (
                            31 * (31 * id.hashCode() + timestamp.hashCode()) +
                                (username?.hashCode() ?: 0)
                        ) +
                            balance.hashCode()
                    ) +
                        earned.hashCode()
                ) +
                    pending.hashCode()
            ) +
                completed.hashCode()
        ) +
            expired.hashCode()
    /**
     * Produces text such as "BridgeProgressResponse(id=a, timestamp=t, username=null, ...)", with
     * each list shown through its own toString.
     */
    override fun toString(): String = 
        "BridgeProgressResponse" + "(" + "id" + "=" + "$id" + ", " + "timestamp" + "=" + "$timestamp" + ", " + "username" + "=" + "$username" + ", " + "balance" + "=" + "$balance" + ", " + "earned" + "=" + "$earned" + ", " + "pending" + "=" + "$pending" + ", " + "completed" + "=" + "$completed" + ", " + "expired" + "=" + "$expired" + ")"
}
