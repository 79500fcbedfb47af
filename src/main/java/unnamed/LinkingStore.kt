package unnamed

import co.gartelor.sdk.api.GartelorLogger

import java.io.File

class LinkingStore(dir: File, logger: GartelorLogger) {
    val store =
        PersistentStore(
            dir,
            StoreSerializer,
            StoreSettings(),
            null,
            logger,
        )

    /**
     * Runs block through store.update and reports the outcome as a Result.
     */
    suspend fun <T, R> execute(block: (T) -> R): Result<R> = store.update(block)
}
