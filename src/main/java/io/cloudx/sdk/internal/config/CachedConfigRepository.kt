package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult

// Config cache read/write orchestration: [applyLiveFetch], [applyRefresh] and [persistApplied]
// write or wipe the cache under a single [cacheLock] so cache wipe and write cannot interleave.
internal class CachedConfigRepository(
    private val cacheStore: ConfigCacheStore,
) {

    private val cacheLock = Any()

    private fun applyFreshConfig(
        appKey: String,
        sdkVersion: String,
        config: Config,
        revision: ConfigRevision,
        fetchedAtMs: Long?,
        wipeWhenDisabled: Boolean,
    ): Config {
        val rawJson = config.rawJson
        when {
            // Writes need caching enabled and raw JSON present. Otherwise the cache is wiped only
            // when wipeWhenDisabled is set, including when caching is enabled but raw JSON is
            // null.
            config.deviceConfig.cachedInitEnabled && rawJson != null ->
                cacheStore.write(appKey, sdkVersion, rawJson, revision, fetchedAtMs)
            wipeWhenDisabled -> cacheStore.wipe()
        }
        return config
    }

    /**
     * Persists the config from a live network fetch. Leaves the cache untouched if caching is
     * disabled or there is no raw JSON.
     *
     * Acquires [cacheLock].
     */
    fun applyLiveFetch(appKey: String, sdkVersion: String, config: Config, fetchedAtMs: Long? = null) {
        synchronized(cacheLock) {
            // A live fetch never wipes, so an existing cache survives a config that cannot be
            // cached.
            applyFreshConfig(appKey, sdkVersion, config, config.configRevision, fetchedAtMs, wipeWhenDisabled = false)
        }
    }

    /**
     * Persists a fresh config unless [isStale] returns true. Wipes the cache when the fetch
     * failed because the SDK is disabled.
     */
    fun applyRefresh(
        appKey: String,
        sdkVersion: String,
        fetched: CXResult<Config>,
        isStale: () -> Boolean = { false },
        fetchedAtMs: Long? = null,
    ): Config? {
        synchronized(cacheLock) {
            // Checked under the lock so the staleness decision and the cache write cannot
            // interleave with another writer or a wipe.
            if (isStale()) return null
            return when (fetched) {
                is CXResult.Success -> {
                    val value = fetched.value
                    applyFreshConfig(appKey, sdkVersion, value, value.configRevision, fetchedAtMs, wipeWhenDisabled = true)
                }
                is CXResult.Failure -> {
                    // Only SDK_DISABLED clears the cache; any other fetch failure keeps the
                    // previously cached config.
                    if (fetched.error.code == CloudXErrorCode.SDK_DISABLED) {
                        cacheStore.wipe()
                    }
                    null
                }
            }
        }
    }

    /**
     * Persists the config of a [ConfigSnapshot] under [cacheLock] unless [isStale] returns true.
     */
    fun persistApplied(
        appKey: String,
        sdkVersion: String,
        snapshot: ConfigSnapshot,
        isStale: () -> Boolean = { false },
    ) {
        synchronized(cacheLock) {
            if (!isStale()) {
                applyFreshConfig(
                    appKey,
                    sdkVersion,
                    snapshot.config,
                    snapshot.revision,
                    snapshot.fetchedAtMs,
                    wipeWhenDisabled = true,
                )
            }
        }
    }

    /**
     * Returns the cached [Config], or `null` if there is no valid cache. Wipes the cache on
     * parse failure or when the cached config has caching disabled.
     */
    suspend fun readCachedConfig(appKey: String, sdkVersion: String): Config? {
        // The read and parse run outside the lock; the wipes below take it and wipe only if the
        // cache still holds the JSON that was read.
        val rawJson = cacheStore.read(appKey, sdkVersion) ?: return null
        return when (val result = jsonToConfig(rawJson)) {
            is CXResult.Success -> {
                if (result.value.deviceConfig.cachedInitEnabled) {
                    result.value
                } else {
                    // A cached config that disables caching is not used and is removed.
                    synchronized(cacheLock) {
                        if (cacheStore.read(appKey, sdkVersion) == rawJson) cacheStore.wipe()
                    }
                    null
                }
            }

            is CXResult.Failure -> {
                // Unparseable cached JSON is removed, so later reads return null without parsing
                // it again.
                synchronized(cacheLock) {
                    if (cacheStore.read(appKey, sdkVersion) == rawJson) cacheStore.wipe()
                }
                null
            }
        }
    }

    fun wipe() {
        synchronized(cacheLock) { cacheStore.wipe() }
    }
}
