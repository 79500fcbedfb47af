/*
 * Keeps SdkPreferences in a PersistentStore2 backed by a file and a fallback file, defaulting to
 * SdkPreferences(); callers load, query or transform the preferences through it.
 */
package unnamed

import co.gartelor.sdk.api.GartelorLogger
import java.io.File

internal class PersistentStore(file: File, fallbackFile: File, logger: GartelorLogger) {

    private val store = PersistentStore2(
        file = file,
        serializer = SdkPreferences.serializer(),
        defaultValue = SdkPreferences(),
        fallbackFile = fallbackFile,
        logger = logger,
    )

    /**
     * Loading and action both run inside runCatching, so any throw becomes a failed Result.
     */
    suspend fun <T> execute(action: SdkPreferences.() -> T): Result<T> =
        runCatching { store.load().action() }

    suspend fun read(): SdkPreferences = store.load()

    suspend fun update(transform: (SdkPreferences) -> SdkPreferences): Result<SdkPreferences> = store.update(transform)
}
