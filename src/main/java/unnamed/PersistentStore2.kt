/*
 * Keeps one JSON-encoded value in a file, with an in-memory cache and a mutex so that load and
 * update run one at a time on the IO dispatcher. A read tries the cache, then the file, then the
 * legacy fallback file through reader, then defaultValue, and caches whatever it finds. An update
 * reads the current value the same way, applies the transform and writes the result through a
 * temporary file. A file that fails to decode is renamed to the .corrupt backup.
 */
package unnamed

import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.warning
import java.io.File
import java.io.IOException
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class PersistentStore2<T>(
    val file: File,
    val serializer: KSerializer<T>,
    val defaultValue: T,
    val fallbackFile: File? = null,
    val reader: (File) -> T? = LegacyPreferencesReader.INSTANCE as (File) -> T?,
    val logger: GartelorLogger,
) {
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
    val mutex = Mutex()
    /**
     * Sibling of the stored file that takes an undecodable copy; for settings.json it is
     * settings.json.corrupt.
     */
    val backupFile = File(file.parentFile, "${file.name}.corrupt")
    val json = Json { }

    /**
     * Volatile so a value cached under the mutex is visible on other threads; it is only ever
     * replaced, never cleared, so once set the file is not read again.
     */
    @Volatile
    var cachedValue: T? = null

    suspend fun load(): T =
        withContext(dispatcher) { mutex.withLock { loadOrDefault() } }

    /**
     * Errors from the transform or the write come back as a failed Result instead of being thrown,
     * and the cache keeps its old value when the write fails.
     */
    suspend fun update(transform: (T) -> T): Result<T> =
        withContext(dispatcher) {
            mutex.withLock {
                runCatching {
                    val updated = transform(loadOrDefault())
                    writeValue(updated)
                    updated
                }
            }
        }

    fun loadOrDefault(): T {
        cachedValue?.let { return it }
        // Decode errors and other read errors both end as null, so either case falls through to
        // the fallback file or the default.
        val loaded: T? = if (file.exists()) {
            try {
                json.decodeFromString(serializer, file.readText(Charsets.UTF_8))
            } catch (error: SerializationException) {
                logger.warning(
                    "Gartelor.Core",
                    "Could not decode ${file.name} (${error.javaClass.simpleName}), " +
                        "moving it aside and falling back to defaults",
                )
                // A failed rename is ignored, and loading still falls back.
                runCatching { file.renameTo(backupFile) }
                null
            } catch (error: Exception) {
                logger.warning(
                    "Gartelor.Core",
                    "Could not read ${file.name} (${error.javaClass.simpleName}), " +
                        "falling back to defaults",
                )
                null
            }
        } else {
            null
        }
        val value = loaded ?: fallbackOrDefault()
        cachedValue = value
        return value
    }

    /**
     * Migrates from the legacy file: when reader returns a value, that value is written to the
     * main file and the legacy file is removed. A null or throwing reader leads to defaultValue,
     * which is returned without being written.
     */
    private fun fallbackOrDefault(): T {
        val legacy = fallbackFile?.takeIf { it.exists() }
        if (legacy != null) {
            val fallback = try {
                reader(legacy)
            } catch (e: Exception) {
                null
            }
            if (fallback != null) {
                try {
                    writeValue(fallback)
                    legacy.delete()
                } catch (e: Exception) {
                    // the legacy file is kept when its value could not be stored
                }
                return fallback
            }
        }
        return defaultValue
    }

    /**
     * The stored file is replaced by renaming a synced temporary file over it. If the rename
     * fails, an IOException is thrown and the cache is left unchanged.
     */
    fun writeValue(value: T) {
        val dir = file.parentFile
        if (dir != null && !dir.exists()) {
            dir.mkdirs()
        }
        // written to a temporary file first, then moved over the stored file
        val temp = File(dir, "${file.name}.tmp")
        try {
            temp.outputStream().use { output ->
                output.write(json.encodeToString(serializer, value).toByteArray(Charsets.UTF_8))
                // Forces the bytes to the device before the rename, so the renamed file holds the
                // complete content.
                output.fd.sync()
            }
            if (!temp.renameTo(file)) {
                throw IOException("Could not replace ${file.name}")
            }
        } finally {
            // Runs on both paths; after a successful rename the temporary name no longer exists,
            // so this only clears what a failed write left behind.
            temp.delete()
        }
        cachedValue = value
        // A successful write removes any .corrupt copy left by an earlier decode failure.
        runCatching { backupFile.delete() }
    }
}
