package io.cloudx.sdk.internal.state

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.util.withIOContext
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Provides a stable anonymous install identifier.
 *
 * SharedPreferences is the primary store and the value returned on every path. An
 * [InstallIdStore] keeps a second copy that is reconciled with SharedPreferences:
 * - First call: migrate the legacy file id or mint a fresh UUID, persist it locally, and
 *   reconcile it with the [InstallIdStore] in a detached background job.
 * - Later calls: return the value held in SharedPreferences.
 */
class InstallIdProvider(
    private val context: Context,
    private val store: InstallIdStore = BlockStoreInstallIdStore(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("InstallIdProvider"),
) {
    private fun getPrefs(): SharedPreferences = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE)

    /** Background reconcile launched after a first-run id was persisted. */
    @Volatile
    internal var healJob: Job? = null
        private set

    /** Coalesces concurrent first-call resolutions so only one mint wins and all callers agree. */
    @Volatile private var inFlight: Deferred<String>? = null
    private val lock = Any()

    /** @return String? - the legacy file install id, or null if not found or could not be read/deleted. */
    private fun migrateLegacyFile(): String? {
        return runCatching {
            val legacy = File(context.noBackupFilesDir, LEGACY_FILENAME)
            if (!legacy.exists()) return@runCatching null
            // A blank file counts as absent but is still deleted, so a fresh UUID is minted
            // instead.
            val value = legacy.readText().ifBlank { null }
            // The value read is returned whether or not delete succeeds, since its boolean result
            // is ignored.
            legacy.delete()
            value
        }.getOrNull()
    }

    @SuppressLint("ApplySharedPref")
    private fun persistLocal(id: String) {
        // commit() (synchronous), not apply(): the value is persisted before this returns.
        getPrefs().edit().putString(KEY_INSTALL_ID, id).commit()
    }

    private fun prefsId(): String? = getPrefs().getString(KEY_INSTALL_ID, null)?.takeIf { it.isNotBlank() }

    /**
     * Reconciles SharedPreferences with the [InstallIdStore]: a differing stored value replaces
     * the local one, and an absent or blank stored value is re-seeded from SharedPreferences.
     */
    private suspend fun reconcile() {
        // Without a prefs id nothing is written to the store, so warmUp before the first
        // getInstallId changes nothing.
        val prefs = prefsId() ?: return // nothing local to anchor
        // A blank value from the store is treated as absent so it never reaches prefs.
        val os = store.retrieve()?.takeIf { it.isNotBlank() }
        if (os != null) {
            if (os != prefs) {
                // Adopt the value held by the store.
                persistLocal(os)
            }
        } else {
            // Absent or blank in the store: re-anchor it from prefs.
            store.store(prefs)
        }
    }

    /**
     * Resolves the install id once. A stored prefs id is returned as is; otherwise the legacy
     * file id or a fresh UUID is persisted in prefs and reconciled in a background job.
     */
    private suspend fun resolveOnce(): String = withIOContext {
        // Re-checked here because a caller that passed the check in getInstallId before another
        // resolution persisted its id would otherwise mint a second UUID.
        prefsId()?.let { return@withIOContext it }
        val fresh = migrateLegacyFile() ?: randomUUID()
        persistLocal(fresh)
        // Runs after the id is returned; if the store holds a different id, later calls return
        // that one instead.
        healJob = scope.launch { reconcile() }
        fresh
    }

    /** Returns the stable anonymous install id, minting it on first use. */
    suspend fun getInstallId(): String = withIOContext {
        prefsId()?.let { return@withIOContext it }
        val deferred = synchronized(lock) {
            // A completed deferred is never reused, so a call arriving after completion starts a
            // new resolution, which returns the persisted id at its first check.
            inFlight?.takeIf { it.isActive } ?: scope.async { resolveOnce() }.also { d ->
                inFlight = d
                // Clear the in-flight slot once that exact deferred completes (success or
                // failure). The identity check keeps a newer resolution's slot from being cleared.
                d.invokeOnCompletion {
                    synchronized(lock) { if (inFlight === d) inFlight = null }
                }
            }
        }
        // A failure inside resolveOnce is rethrown to every waiting caller; the completion handler
        // clears the slot, so a later call retries.
        deferred.await()
    }

    /**
     * Starts the install-id reconcile in the background. Fire-and-forget; does not block.
     */
    fun warmUp() {
        scope.launch { reconcile() }
    }

    /**
     * Runs the install-id reconcile, suspending until it completes.
     */
    internal suspend fun warmUpBlocking() = reconcile()

    companion object {
        private const val PREFS_FILE_NAME = "cloudx_sdk_state"
        private const val KEY_INSTALL_ID = "install_id"
        private const val LEGACY_FILENAME = "cloudx_install_id"

        private val singleton = ContextSingleton { InstallIdProvider(it) }

        fun instance(context: Context): InstallIdProvider = singleton.get(context)
    }
}
