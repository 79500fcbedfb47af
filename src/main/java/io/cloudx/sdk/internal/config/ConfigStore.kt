package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** Where a config in use came from. */
internal enum class ApplySource {
    Initial,
    BackgroundRefresh,
    AuctionEnvelope,
}

/** A config in use, numbered by [generation]: each config applied during the session gets the next one. */
internal data class ConfigSnapshot(
    val config: Config,
    val revision: ConfigRevision,
    val generation: Long,
    val fetchedAtMs: Long?,
    val fetchedAtElapsedRealtimeMs: Long,
    val source: ApplySource,
)

internal sealed class ApplyResult {
    data class Applied(val snapshot: ConfigSnapshot) : ApplyResult()
    data class Rejected(val reason: String) : ApplyResult()
}

/** Work to redo when a newer config is applied during the session. */
internal interface ConfigRewire {
    suspend fun onApplied(previous: ConfigSnapshot, current: ConfigSnapshot)
}

/**
 * The config in use for this session. The one init resolved is [initial]; when the config allows it
 * ([inSessionConfigApplyEnabled]), a newer fetched one replaces it and is announced on [snapshots].
 */
internal class ConfigStore(initialConfig: Config, fetchedAtMs: Long?, fetchedAtElapsedRealtimeMs: Long) {
    val initial = ConfigSnapshot(
        initialConfig, initialConfig.configRevision, 0L, fetchedAtMs, fetchedAtElapsedRealtimeMs, ApplySource.Initial,
    )

    private val state = MutableStateFlow(initial)

    /** The newest snapshot whose rewires have all run. */
    @Volatile
    private var lastApplied = initial

    @Volatile
    private var closed = false

    val current: ConfigSnapshot get() = state.value
    val snapshots: Flow<ConfigSnapshot> = state

    val inSessionConfigApplyEnabled: Boolean get() = current.config.inSessionConfigApplyEnabled

    /** Applies [config] unless its revision is not newer than the current one, or the store is closed. */
    @Synchronized
    fun applyCandidate(
        config: Config,
        revision: ConfigRevision,
        source: ApplySource,
        fetchedAtMs: Long?,
        fetchedAtElapsedRealtimeMs: Long,
    ): ApplyResult {
        if (closed) return ApplyResult.Rejected("store closed")
        val currentRevision = current.revision.takeUnless { it.isZero() }
        if (!revision.isZero() && currentRevision != null && revision.version <= currentRevision.version) {
            return ApplyResult.Rejected("revision ${revision.version} is not newer than ${currentRevision.version}")
        }
        val snapshot = ConfigSnapshot(config, revision, current.generation + 1, fetchedAtMs, fetchedAtElapsedRealtimeMs, source)
        state.value = snapshot
        return ApplyResult.Applied(snapshot)
    }

    @Synchronized
    fun reportAppliedThrough(generation: Long) {
        if (current.generation == generation && generation > lastApplied.generation) lastApplied = current
    }

    /**
     * Once the rewires have stopped, a snapshot they have not run for is dropped for the last one
     * they have, and later candidates are rejected.
     */
    @Synchronized
    fun discardPendingApplied() {
        closed = true
        if (current.generation > lastApplied.generation) state.value = lastApplied
    }
}

/** The last config on disk, for the app key and SDK version that fetched it. */
internal class ConfigCacheStore(private val file: File) {
    @Synchronized
    fun write(appKey: String, sdkVersion: String, rawJson: String, revision: ConfigRevision, fetchedAtMs: Long?) {
        file.parentFile?.mkdirs()
        file.writeText(
            JSONObject()
                .put("appKey", appKey)
                .put("sdkVersion", sdkVersion)
                .put("revision", revision.version)
                .put("fetchedAtMs", fetchedAtMs)
                .put("config", rawJson)
                .toString(),
        )
    }

    /** The cached config's JSON; null when there is none, or it is another app key's or SDK version's. */
    @Synchronized
    fun read(appKey: String, sdkVersion: String): String? = runCatching {
        if (!file.exists()) return null
        val entry = JSONObject(file.readText())
        entry.getString("config").takeIf { entry.getString("appKey") == appKey && entry.getString("sdkVersion") == sdkVersion }
    }.getOrNull()

    @Synchronized
    fun wipe() {
        file.delete()
    }

    companion object {
        private val singleton = ContextSingleton { ConfigCacheStore(File(it.noBackupFilesDir, "cloudx_config_cache.json")) }

        fun instance(context: Context): ConfigCacheStore = singleton.get(context)
    }
}
