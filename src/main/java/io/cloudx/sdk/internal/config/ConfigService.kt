package io.cloudx.sdk.internal.config

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.debugger.DebuggerTestModeStore
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.SessionIdProvider
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class ConfigService(
    private val appContext: Context,
    private val appKey: String,
    private val pluginVersion: String?,
    private val privacyService: PrivacyService,
    private val trustedClock: TrustedClock,
    private val cacheRepository: CachedConfigRepository,
    /** Scope for background refresh; its children are cancelled by [cancel]. */
    private val refreshScope: CoroutineScope = ThreadUtils.createIOScope("ConfigService"),
    private val configApi: ConfigApi = ConfigApi(appContext),
    /** SDK version passed to the cache repository. */
    private val sdkVersion: String = "4.10.0",
    /** Supplies the debugger test-mode store, if present. */
    private val testModeStoreProvider: () -> DebuggerTestModeStore? = {
        DebuggerTestModeStore.instanceIfPresent(appContext)
    },
    /** Session ID sent with every [ConfigRequest] built by this service. */
    val sessionId: String = SessionIdProvider.newSessionId(),
    /** Clock source for fetch timestamps. */
    private val timeProvider: TimeProviderService = TimeProviderService(),
    /**
     * Builds the [ConfigRequest] used by every config fetch. Defaults to
     * [createConfigRequest].
     */
    private val configRequestBuilder: suspend (sessionId: String, forceTestMode: Boolean?) -> ConfigRequest =
        { sessionId, forceTestMode ->
            createConfigRequest(
                context = appContext,
                sessionId = sessionId,
                forceTestMode = forceTestMode,
                pluginVersion = pluginVersion,
                privacyService = privacyService,
            )
        },
) {

    private val logger: CloudXLogger = CXLogger.forComponent("ConfigService")

    /** True after a cached config was served; the refresh is deferred until [startBackgroundRefresh]. */
    @Volatile
    private var pendingRefresh: Boolean = false

    /** Set by [cancel]; later refresh results are discarded. */
    @Volatile
    private var cancelled: Boolean = false

    // Store attached after init; fetched configs are offered to it for in-session apply.
    // Volatile because it is read from background coroutines.
    @Volatile
    private var configStore: ConfigStore? = null

    fun attachStore(store: ConfigStore) { configStore = store }

    /**
     * Resolve the config. A cached config (per (appKey, sdkVersion)) returns immediately
     * with zero network, else a live fetch is persisted and pushed to [trustedClock]
     * BEFORE returning.
     */
    suspend fun resolveConfig(): CXResult<Config> {
        // The init URL is read on every call, so a change to CXDebugConfig.initServer takes effect
        // on the next fetch.
        val initUrl = resolveInitUrl()
        // When the debugger test-mode store yields a value, the cache read is skipped and
        // the config is fetched live with that test-mode flag.
        val assumeTestMode = testModeStoreProvider()?.consumeForFetch()

        // A test-mode value from the debugger store bypasses the cache, so the live config
        // reflects that flag.
        val cachedConfig =
            if (assumeTestMode != null) null else cacheRepository.readCachedConfig(appKey, sdkVersion)

        if (cachedConfig != null) {
            logger.i("Cached init: building context from cached config; cache refresh scheduled after init")
            pendingRefresh = true
            return cachedConfig.toSuccess()
        }

        // The timestamp is taken before the fetch, so it marks when the request started.
        val firstCallAtEpochMs = timeProvider.currentTime()
        // The debugger store's value takes priority over CXDebugConfig.forceTestMode.
        val firstResult = fetchFreshConfigBounded(initUrl, assumeTestMode ?: CXDebugConfig.forceTestMode)
        if (firstResult is CXResult.Failure) {
            val error = firstResult.error
            if (error.code == CloudXErrorCode.SDK_DISABLED) {
                logger.w("SDK disabled by server via traffic control (0%). No ads this session.")
            }
            return error.toFailure()
        }
        val config = firstResult.requireSuccess()

        // Persisting and syncing happen before returning, so callers see a cached config and a
        // synced clock.
        cacheRepository.applyLiveFetch(appKey, sdkVersion, config, firstCallAtEpochMs)
        syncTrustedClock(config)
        return config.toSuccess()
    }

    // Persist an applied snapshot. The predicate reports the snapshot as stale when the
    // service is cancelled or a newer generation is already current.
    fun persistApplied(snapshot: ConfigSnapshot) {
        cacheRepository.persistApplied(appKey, sdkVersion, snapshot) {
            // A snapshot is stale once the service is cancelled or its generation is below the
            // attached store's current one. With no store attached, the generation is compared
            // with itself, so only cancellation makes it stale.
            cancelled || snapshot.generation < (configStore?.current?.generation ?: snapshot.generation)
        }
    }

    // Kick off the background cache refresh; no-op unless a cached resolve deferred it.
    // Launches on [refreshScope].
    fun startBackgroundRefresh() {
        if (pendingRefresh && !cancelled) {
            // The flag is cleared before launching, so repeated calls start at most one refresh
            // per cached resolve.
            pendingRefresh = false
            refreshScope.launch { refreshConfigCache() }
        }
    }

    /** Marks the service cancelled and cancels any refresh running on [refreshScope]. */
    fun cancel() {
        cancelled = true
        // Only the children are cancelled, so the scope stays usable. startBackgroundRefresh
        // launches nothing once cancelled is set.
        refreshScope.coroutineContext.cancelChildren()
    }

    /** Cancels pending refresh work and clears the disk config cache. */
    fun wipeCache() {
        // Cancelling first sets the cancelled flag, so a refresh still in flight is discarded
        // instead of rewriting the cache after the wipe.
        cancel()
        cacheRepository.wipe()
    }

    // Live fetch on the IO context, then apply the result as a background refresh.
    private suspend fun refreshConfigCache() {
        withIOContext {
            val fetchedAtMs = timeProvider.currentTime()
            val fetchedAtElapsedRealtimeMs = timeProvider.elapsedRealtime()
            val initUrl = resolveInitUrl()
            val refreshResult = fetchFreshConfigBounded(initUrl, CXDebugConfig.forceTestMode)
            // If cancel() ran while the fetch was in flight, this throws here instead of applying
            // a result for a cancelled service.
            coroutineContext.ensureActive()
            applyFetchedConfig(
                refreshResult,
                ApplySource.BackgroundRefresh,
                fetchedAtMs,
                fetchedAtElapsedRealtimeMs,
            )
        }
    }

    // Offers a fetched config to the attached store (if in-session apply is enabled), then
    // hands it to the cache repository, which discards it when cancelled, rejected or superseded.
    private suspend fun applyFetchedConfig(
        fetched: CXResult<Config>,
        source: ApplySource,
        fetchedAtMs: Long,
        fetchedAtElapsedRealtimeMs: Long,
    ) {
        if (cancelled) return
        val candidate = fetched.successOrNull()
        // With in-session apply disabled, the store is ignored: no candidate is applied and no
        // supersede check is made.
        val store = configStore?.takeIf { it.inSessionConfigApplyEnabled }
        val applyResult = if (candidate != null && store != null) {
            store.applyCandidate(
                candidate,
                candidate.configRevision,
                source,
                fetchedAtMs,
                fetchedAtElapsedRealtimeMs,
            )
        } else {
            null
        }
        val persisted = cacheRepository.applyRefresh(
            appKey,
            sdkVersion,
            fetched,
            {
                // This predicate makes the repository discard the refresh in three cases: the
                // service was cancelled, the store rejected the candidate, or a newer config is
                // already current. The supersede check runs only when a store took part in the
                // apply.
                cancelled || applyResult is ApplyResult.Rejected ||
                    (store != null && candidate != null &&
                        isFetchSuperseded(store, candidate, fetchedAtElapsedRealtimeMs))
            },
            fetchedAtMs,
        )
        // The clock is synced from what the repository persisted. If it persisted nothing, the raw
        // candidate is used unless the service was cancelled, so a discarded refresh still syncs
        // time.
        val effective = persisted ?: candidate?.takeIf { !cancelled }
        if (effective != null) {
            syncTrustedClock(effective)
        }
    }

    // A fetch is superseded when its revision is older than the current one, or, without
    // comparable revisions, when it was fetched before the current snapshot.
    private fun isFetchSuperseded(store: ConfigStore, candidate: Config, fetchedAtElapsedRealtimeMs: Long): Boolean {
        val current = store.current
        // A zero revision counts as absent. Revisions decide only when both sides have one;
        // otherwise the elapsed-realtime fetch stamps are compared.
        val candidateRevision = candidate.configRevision?.takeUnless { it.isZero() }
        val currentRevision = current.revision?.takeUnless { it.isZero() }
        if (candidateRevision != null && currentRevision != null) {
            return candidateRevision.version < currentRevision.version || candidateRevision.isBehind(currentRevision)
        }
        return fetchedAtElapsedRealtimeMs < current.fetchedAtElapsedRealtimeMs
    }

    private suspend fun fetchFreshConfig(initUrl: String, forceTestMode: Boolean?): CXResult<Config> =
        configApi.fetchConfig(appKey, configRequestBuilder(sessionId, forceTestMode), initUrl)

    private suspend fun fetchFreshConfigBounded(initUrl: String, forceTestMode: Boolean?): CXResult<Config> =
        try {
            withTimeout(FRESH_CONFIG_TIMEOUT_MS) {
                fetchFreshConfig(initUrl, forceTestMode)
            }
        } catch (e: TimeoutCancellationException) {
            logger.w("Config fetch exceeded ${FRESH_CONFIG_TIMEOUT_MS}ms; failing fast")
            CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
        }

    private fun resolveInitUrl(): String =
        CXDebugConfig.initServer.url

    private fun syncTrustedClock(config: Config) {
        val serverTimeMs = config.serverTimeMs
        if (serverTimeMs != null) {
            trustedClock.sync(serverTimeMs)
        } else {
            logger.w("TrustedClock not synced: init response missing serverTimeMs")
        }
    }

    companion object {
        /**
         * Bounds each fetch, the initial resolve and every background refresh alike, at 26
         * seconds.
         */
        private const val FRESH_CONFIG_TIMEOUT_MS = 26_000L

        /**
         * Convenience factory: builds the config cache repository from [appContext].
         */
        fun create(
            appContext: Context,
            appKey: String,
            pluginVersion: String?,
            privacyService: PrivacyService,
            trustedClock: TrustedClock,
        ): ConfigService =
            ConfigService(
                appContext = appContext,
                appKey = appKey,
                pluginVersion = pluginVersion,
                privacyService = privacyService,
                trustedClock = trustedClock,
                cacheRepository = CachedConfigRepository(ConfigCacheStore.instance(appContext)),
            )
    }
}
