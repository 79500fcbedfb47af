/*
 * Suspending read of the owner's store data: variant 0 collects each emission into a collector on
 * latestValue, returning Unit afterwards, while other variants return just the first emission.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

private class DataCollectingLambda(
    private val variant: Int,
    private val owner: CachedDataSource,
) {

    suspend operator fun invoke(scope: CoroutineScope): Any? {
        when (variant) {
            0 -> {
                owner.store.data.collect(ReferenceUpdatingCollector(owner.latestValue, 1))
                return Unit
            }
            else -> {
                return owner.store.data.first()
            }
        }
    }
}
