package io.cloudx.sdk.internal.appsetid

import android.content.Context
import com.google.android.gms.appset.AppSet
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Provides access to the Google Play App Set ID.
 *
 * - **peek before fetch**: if a previous call already stored the App Set ID in
 *   [DeviceIdStore], return it without hitting the Google Play Services API.
 * - **in-flight deduplication**: concurrent callers share a single fetch.
 * - **background warm-up**: proactively start a fetch in the background.
 */
class AppSetIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AppSetIdProvider"),
) {

    /**
     * Returns the App Set ID, fetching if necessary.
     *
     * Fast paths:
     * - In-memory cache already set.
     * - Previously stored value on disk.
     *
     * One-time fetch from Google Play Services otherwise.
     * Returns null if the fetch fails.
     */
    suspend fun getAppSetId(): String? {
        // Peek first so a stored value fills the memory cache and starts a background fetch. A
        // fetch may also have resolved while peeking.
        val peeked = peekAppSetId()
        if (resolved) return cached
        if (peeked != null) return peeked

        return refreshAndJoin()
    }

    /**
     * Best-effort accessor — does **not** wait for the
     * Google Play Services call.
     * Returns the in-memory or on-disk cached value when available,
     * or `null`. Kicks off the background warm-up.
     */
    suspend fun peekAppSetId(): String? {
        if (resolved) return cached

        val stored = withIOContext { persistedOrNull() }
        // Check again after the disk read, since a fetch may have finished while this call was
        // suspended.
        if (resolved) return cached

        // A stored null still counts as resolved, so an earlier failed fetch returns null here
        // until the warm-up replaces it.
        if (stored != null) {
            cached = stored.value
            resolved = true
            warmUp()
            return stored.value
        }

        warmUp()
        return null
    }

    /**
     * Launches fetch in background.
     */
    fun warmUp() {
        scope.launch { refreshAndJoin() }
    }

    /**
     * Wraps the stored value so that a key saved as null can be told apart from a missing key.
     */
    class Persisted(val value: String?)

    @Volatile private var cached: String? = null
    @Volatile private var resolved: Boolean = false
    @Volatile private var inFlight: Deferred<String?>? = null
    private val logger = CXLogger.forComponent("AppSetIdProvider")
    private val lock = Any()

    private fun persistedOrNull(): Persisted? =
        if (store.contains(KEY_APP_SET_ID)) {
            Persisted(store.getString(KEY_APP_SET_ID))
        } else null

    private suspend fun refreshAndJoin(): String? {
        val shared: Deferred<String?>
        synchronized(lock) {
            val current = inFlight
            // Only a fetch that is still running is shared; a finished one leads to a new fetch.
            if (current != null && current.isActive) {
                shared = current
            } else {
                // Runs in the provider scope, so a cancelled caller does not cancel the fetch that
                // other callers await.
                val fresh = scope.async { fetchAndStore() }
                inFlight = fresh
                fresh.invokeOnCompletion {
                    synchronized(lock) {
                        // The identity check keeps a late completion from clearing a newer fetch.
                        if (inFlight === fresh) inFlight = null
                    }
                }
                shared = fresh
            }
        }
        return shared.await()
    }

    private suspend fun fetchAndStore(): String? = withIOContext {
        val id = try {
            fetchAppSetId()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get App Set ID", e)
            null
        }
        // Failures are also stored and marked resolved, as null.
        cached = id
        resolved = true
        store.putString(KEY_APP_SET_ID, id)
        id
    }

    /**
     * Fetches the raw App Set ID from Google Play Services.
     */
    private suspend fun fetchAppSetId(): String? = suspendCancellableCoroutine { cont ->
        val client = AppSet.getClient(context)
        client.appSetIdInfo
            .addOnSuccessListener { info ->
                val id = info.id?.takeIf { it.isNotBlank() }
                // These guards keep a cancelled continuation from being resumed.
                if (cont.isActive) cont.resume(id)
            }
            .addOnFailureListener { e ->
                logger.w("App Set ID request failed", e)
                if (cont.isActive) cont.resume(null)
            }
            .addOnCanceledListener {
                if (cont.isActive) cont.resume(null)
            }
    }

    companion object {
        private const val KEY_APP_SET_ID = "app_set_id"

        private val singleton: ContextSingleton<AppSetIdProvider> = ContextSingleton { context ->
            AppSetIdProvider(context = context)
        }

        /** Returns the singleton instance for the given [context]. */
        fun instance(context: Context): AppSetIdProvider = singleton.get(context)
    }
}
