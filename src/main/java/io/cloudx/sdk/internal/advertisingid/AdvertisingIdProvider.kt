package io.cloudx.sdk.internal.advertisingid

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.state.DeviceIdStore
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.withIOContext
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Provides the device Google Advertising ID (`GAID`).
 *
 * Behavior:
 * - Later calls reuse the in-memory result for this process.
 * - A previously stored result can be restored from storage while a fresh fetch runs in the background.
 * - Concurrent callers share the same in-flight fetch.
 */
class AdvertisingIdProvider(
    private val context: Context,
    private val store: DeviceIdStore = DeviceIdStore.instance(context),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("AdvertisingIdProvider")
) {
    private val logger: CloudXLogger = CXLogger.forComponent("AdvertisingIdProvider")

    /**
     * Cached advertising ID data for the current process.
     */
    @Volatile
    private var cached: AdvertisingIdData? = null

    /**
     * Current in-flight fetch, if any.
     */
    @Volatile
    private var inFlight: Deferred<AdvertisingIdData>? = null

    private val lock = Any()

    companion object {
        private const val KEY_ADVERTISING_ID = "advertising_id"
        private const val KEY_LIMIT_AD_TRACKING = "limit_ad_tracking"
        const val ANONYMOUS_ADVERTISING_ID = "00000000-0000-0000-0000-000000000000"

        private val singleton = ContextSingleton<AdvertisingIdProvider> { context ->
            AdvertisingIdProvider(context)
        }

        /**
         * Returns the shared [AdvertisingIdProvider] for the current process.
         */
        fun instance(context: Context): AdvertisingIdProvider = singleton.get(context)
    }

    /**
     * Returns the advertising ID for the current process.
     * The call reuses the in-memory value, reuses the persisted value, or starts a new fetch.
     *
     * @return Advertising ID data for the current process.
     */
    suspend fun getAdvertisingId(): AdvertisingIdData {
        cached?.let { return it }

        val persisted = persistedOrNull()
        // A concurrent fetch may have filled the cache while storage was read; its fresh value
        // wins over the stored one.
        cached?.let { return it }

        if (persisted != null) {
            cached = persisted
            // The stored value may be outdated, so a background fetch refreshes both cache and
            // storage.
            warmUp()
            return persisted
        }

        return refreshAndJoin()
    }

    /**
     * Starts a background fetch without waiting for the result.
     */
    fun warmUp() {
        // Runs on the provider's own scope, so the fetch outlives the calling coroutine.
        scope.launch { refreshAndJoin() }
    }

    /**
     * Starts a fetch and returns its shared result.
     */
    private suspend fun refreshAndJoin(): AdvertisingIdData {
        val deferred = synchronized(lock) {
            val activeInFlight = inFlight
            // Join only a running fetch; a finished one could hold an outdated result.
            if (activeInFlight != null && activeInFlight.isActive) {
                return@synchronized activeInFlight
            }

            lateinit var deferred: Deferred<AdvertisingIdData>
            deferred = scope.async {
                fetchAndStore()
            }
            inFlight = deferred
            deferred.invokeOnCompletion {
                synchronized(lock) {
                    // A newer fetch may already be registered here; clear only this fetch's own
                    // entry.
                    if (inFlight === deferred) {
                        inFlight = null
                    }
                }
            }
            deferred
        }

        // Awaited outside the lock, so the lock is not held while suspended.
        return deferred.await()
    }

    /**
     * Fetches the advertising ID, updates process cache, and persists the result.
     */
    private suspend fun fetchAndStore(): AdvertisingIdData = withIOContext {
        val adInfo = try {
            AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than be logged and turned into the anonymous
            // result.
            throw e
        } catch (e: Exception) {
            logger.w("Failed to get advertising ID", e)
            null
        }

        // A failed lookup counts as limited tracking, so it yields (ANONYMOUS_ADVERTISING_ID,
        // true).
        val isLimitAdTrackingEnabled = adInfo?.isLimitAdTrackingEnabled ?: true
        // A limited-tracking or missing ID is reported as the anonymous ID
        val id = adInfo?.id?.takeIf { !adInfo.isLimitAdTrackingEnabled } ?: ANONYMOUS_ADVERTISING_ID

        val data = AdvertisingIdData(id, isLimitAdTrackingEnabled)
        cached = data

        store.putString(KEY_ADVERTISING_ID, data.advertisingId)
        store.putBoolean(KEY_LIMIT_AD_TRACKING, data.isLimitAdTrackingEnabled)

        logger.i("Device IFA for test whitelisting: ${data.advertisingId} (LAT: ${data.isLimitAdTrackingEnabled})")

        data
    }

    /**
     * Returns the persisted value, or null if none was stored.
     */
    private suspend fun persistedOrNull(): AdvertisingIdData? = withIOContext {
        // Only the ID key marks a stored result; a missing flag defaults to limited tracking.
        val id = store.getString(KEY_ADVERTISING_ID) ?: return@withIOContext null
        AdvertisingIdData(
            advertisingId = id,
            isLimitAdTrackingEnabled = store.getBoolean(KEY_LIMIT_AD_TRACKING, true)
        )
    }
}
