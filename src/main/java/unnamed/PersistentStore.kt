package unnamed

import co.gartelor.sdk.api.GartelorLogger
import java.io.File

/**
 * Every access goes through `execute`, against `file` with `fallbackFile` as the alternative.
 */
internal class PersistentStore(file: File, fallbackFile: File, logger: GartelorLogger) {

    private val store = PersistentStore2(
        file = file,
        serializer = LinkingUnit.Serializers.Default,
        strategy = StoredStrategy(),
        fallbackFile = fallbackFile,
        logger = logger,
    )

    /**
     * The action's outcome is returned wrapped in a Result.
     */
    suspend fun <T> execute(action: LinkingUnit.PersistentStore.() -> T): Result<T> =
        store.runSafely(action)
}
