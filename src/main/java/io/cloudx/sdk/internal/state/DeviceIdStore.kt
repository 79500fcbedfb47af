package io.cloudx.sdk.internal.state

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File

/**
 * Loads and stores device IDs from files.
 * Data saved on the device while the app is not removed.
 * When the app is removed or Wipe Device is clicked, the data will be gone.
 */
class DeviceIdStore(private val dir: File) {
    private fun ensureDir() {
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    private fun file(key: String) = File(dir, key)

    fun contains(key: String) = file(key).exists()

    /**
     * Only the exact text "true" or "false" parses; any other content gives defaultValue.
     */
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return file(key)
            .takeIf { it.exists() }
            ?.readText()
            ?.toBooleanStrictOrNull()
            ?: defaultValue
    }

    /**
     * An empty file reads as null, matching putString(null), which writes an empty file.
     */
    fun getString(key: String): String? = file(key)
        .takeIf { it.exists() }
        ?.readText()
        ?.takeIf(String::isNotEmpty)

    fun putBoolean(key: String, value: Boolean) {
        // The directory may not exist yet, and writeText would throw without it.
        ensureDir()
        file(key).writeText(value.toString())
    }

    fun putString(key: String, value: String?) {
        ensureDir()
        file(key).writeText(value.orEmpty())
    }

    companion object {
        /**
         * noBackupFilesDir keeps these IDs out of automatic backup, so they stay on this device.
         */
        private val singleton = ContextSingleton<DeviceIdStore> { context ->
            DeviceIdStore(
                File(
                    context.applicationContext.noBackupFilesDir,
                    "cloudx_device_ids"
                )
            )
        }

        fun instance(context: Context) = singleton.get(context)
    }
}
