package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.webkit.WebSettings
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Resolves and serves the HTTP `User-Agent` header sent with SDK requests.
 *
 * Resolution:
 *  - cache-first: a previously-stored WebView user agent (persisted on disk by [warmUp]) is loaded
 *    by [seedFromCache], so a repeat launch does not wait on the WebView read;
 *  - otherwise the device's WebView user agent is read once per process and persisted;
 *  - if that read fails (blank value, an exception), a `Mozilla/5.0 (Linux; Android ...)` fallback
 *    is built from the device info.
 *
 * One instance per process via [ContextSingleton].
 */
// Internal: Android-only, goes deeper for http config
internal class UserAgentProvider(
    private val context: Context,
    private val deviceInfoProvider: DeviceInfoProvider,
    // Where the resolved WebView user agent is persisted between launches.
    private val store: UserAgentStore = SharedPreferencesUserAgentStore(context),
) {
    private val logger = CXLogger.forComponent("UserAgentProvider")

    // Guards the cache state below: `seedFromCache` and `warmUp` may run on different threads.
    private val lock = Any()

    // In-process resolved user agent — written by `warmUp` (or, first, by `seedFromCache`).
    // `resolvedInProcess` distinguishes *this process* having resolved it live from a value merely
    // seeded out of the disk cache.
    @Volatile
    private var warmedUserAgent: String? = null

    @Volatile
    private var resolvedInProcess = false
    private var seedAttempted = false

    // The device's WebView user agent, read once per process; null when blank or when the read throws.
    private val webViewUserAgent: String? by lazy {
        try {
            WebSettings.getDefaultUserAgent(context)?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            logger.w("Failed to get WebView user agent", e)
            null
        }
    }

    @VisibleForTesting
    internal val userAgent: String by lazy {
        // Unlike userAgentOrFallback, first access blocks on the WebView read, and the result
        // stays fixed for the process.
        webViewUserAgent ?: buildFallbackUserAgent()
    }

    /**
     * Reads the previously-stored resolved user agent from disk into memory, once per process.
     * Does not touch the WebView and does not write; idempotent. A value already set in memory wins.
     */
    fun seedFromCache() {
        synchronized(lock) {
            if (seedAttempted) return
            // This is marked before reading, so a failed or blank read is not retried in this
            // process.
            seedAttempted = true
            // A value already set by warmUp was resolved live and must not be replaced by the
            // older disk copy.
            if (warmedUserAgent != null) return
            warmedUserAgent = runCatching { store.read() }.getOrNull()?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Returns the warmed user agent, or the fallback user agent from [buildFallbackUserAgent] when
     * nothing has been warmed yet. Never blocks on the WebView read.
     */
    fun userAgentOrFallback(): String = warmedUserAgent ?: buildFallbackUserAgent()

    fun userAgentOrNull(): String? = warmedUserAgent

    fun warmUp() {
        // Lock-free fast path: once this process has resolved the WebView value live, later calls
        // skip both the disk cache and the WebView.
        if (resolvedInProcess) return

        seedFromCache()
        // The lazy delegate keeps a failed read as null, so every call returns here and any value
        // seeded from disk stays in use.
        val resolved = webViewUserAgent ?: return

        // Always update the in-memory value, but persist only when the resolved value changed.
        val changed: Boolean
        synchronized(lock) {
            changed = warmedUserAgent != resolved
            warmedUserAgent = resolved
            resolvedInProcess = true
        }
        // The disk write runs outside the lock so readers are not held up. A failure is only
        // logged, and the in-memory value still applies.
        if (changed) {
            runCatching { store.write(resolved) }
                .onFailure { e -> logger.w("Could not persist the WebView user agent", e) }
        }
    }

    /**
     * Builds the fallback user agent when the WebView user agent cannot be retrieved.
     *
     * Format:
     *   `Mozilla/5.0 (Linux; Android <version>; <model>) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36`
     *
     * `Mobile ` is included when the device is not a tablet.
     * Falls back to `10` / `Android` when the device info doesn't provide a version / model.
     */
    private fun buildFallbackUserAgent(): String {
        val deviceInfo = deviceInfoProvider.getDeviceInfo()
        val androidVersion = deviceInfo.osVersion.takeIf { it.isNotBlank() } ?: "10"
        val model = deviceInfo.model.takeIf { it.isNotBlank() } ?: "Android"
        val mobile = if (deviceInfo.isTablet) "" else "Mobile "
        return "Mozilla/5.0 (Linux; Android $androidVersion; $model) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 ${mobile}Safari/537.36"
    }

    companion object {
        private val singleton = ContextSingleton<UserAgentProvider> { context ->
            UserAgentProvider(
                context = context,
                deviceInfoProvider = DeviceInfoProvider.instance(context),
            )
        }

        fun instance(context: Context): UserAgentProvider = singleton.get(context)
    }
}
