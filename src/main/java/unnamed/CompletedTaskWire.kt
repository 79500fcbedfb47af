/*
 * Pairs a task with its completion timestamp text and the reward actually granted.
 */
package unnamed

data class CompletedTaskWire(
    val task: TaskInfo,
    val completedAt: String,
    val actualReward: RewardPoints
)
