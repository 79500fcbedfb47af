/*
 * Bundles many small callbacks into one class: Play services task continuations and a remote call,
 * HTTP client pipeline hooks and a plugin, an always-empty media chunk iterator, an item
 * predicate, a Crashlytics settings parser and level-gated logging. The constructor's kind picks
 * the branch in the methods that switch on it (installHook, evaluate, now); every other method
 * behaves the same for all kinds. The companion holds prebuilt instances and a helper that creates
 * a file's parent directory. Two suspend functions fetch Firebase installation credentials and
 * resolve the AdServices ASID, and they never propagate ordinary failures to the caller.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.RemoteException
import android.os.SystemClock
import android.util.Log

import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.warning

import com.google.android.exoplayer2.source.chunk.MediaChunkIterator
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.internal.firebase_auth_api.zzac
import com.google.android.gms.internal.location.zzaz
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.iid.Registrar
import com.google.firebase.installations.FirebaseInstallationsApi

import java.io.File
import java.nio.file.attribute.FileAttribute
import java.util.NoSuchElementException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONException
import org.json.JSONObject

// Shared implementation of several small callbacks; [kind] selects the behaviour where it differs.
class SessionUtils(@JvmField val kind: Int) :
    ValueProvider,
    ComponentFactory,
    RemoteCall<zzaz, Any?>,
    SuccessContinuation<Void?, Boolean>,
    ClientPlugin,
    ClientHook,
    MediaChunkIterator,
    ItemPredicate,
    SettingsJsonParser,
    Continuation<Any?, Task<Void?>> {

    /**
     * Shared instances, each fixed to one kind so callers reuse them instead of constructing new
     * ones; registry starts null and is not assigned here.
     */
    companion object {
        @JvmField
        var registry: Registry? = null

        @JvmField
        val ONE = SessionUtils(1)

        @JvmField
        val THREE = SessionUtils(3)

        @JvmField
        val FOUR = SessionUtils(4)

        @JvmField
        val FIVE = SessionUtils(5)

        @JvmField
        val SIX = SessionUtils(6)

        @JvmField
        val SEVEN = SessionUtils(7)

        @JvmField
        val EIGHT = SessionUtils(8)

        @JvmField
        val NINE = SessionUtils(9)

        /**
         * Unlike its neighbours this is a SharedOps, not a SessionUtils, built with the value 6.
         */
        @JvmField
        val SHARED_OPS = SharedOps(6)

        @JvmField
        val TEN = SessionUtils(10)

        /**
         * Returns without doing anything when the file has no parent; a failure is reported
         * through ErrorReporter or SwitchableHandler rather than thrown from here.
         */
        @JvmStatic
        fun ensureParentDirectory(file: File) {
            val parent: File = file.parentFile ?: return

            // A regular file sitting where the directory should be is deleted only if it is named
            // firebaseSessions; if that delete fails, the error is reported and no directory is
            // attempted.
            if (parent.exists() && !parent.isDirectory) {
                if (parent.name == "firebaseSessions" && !parent.delete()) {
                    ErrorReporter.report(
                        MiscHelpers.concatFile(parent, "Failed to delete conflicting file: ")
                    )

                    return
                }
            }

            if (!parent.isDirectory) {
                // From API 26 the NIO path call is used, and its exception is handed to
                // SwitchableHandler.wrapIoException with a message naming the directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        DirectoryCreator.createDirectories(parent.toPath(), emptyArray<FileAttribute<*>>())
                    } catch (e: Exception) {
                        SwitchableHandler.wrapIoException(
                            MiscHelpers.concatFile(parent, "Failed to create directory: "),
                            e
                        )
                    }
                } else {
                    // The isDirectory recheck treats a directory that already appeared, for
                    // example created by another thread, as success even though mkdirs returned
                    // false.
                    if (!parent.mkdirs() && !parent.isDirectory) {
                        ErrorReporter.report(
                            MiscHelpers.concatFile(parent, "Failed to create directory: ")
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns null in three cases: the SDK extension version is below 4, the lookup exceeds 3
     * seconds, or it fails with anything other than cancellation.
     */
    suspend fun resolveAsid(context: Context): String? {
        // The AdServices ASID is only tried when the SDK extension version is at least 4.
        val canResolve =
            runCatching {
                // Below API 30 the version is forced to -1, so the check fails; runCatching turns
                // any error from the version query into false.
                val sdkExtVersion =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ApiCompat.getExtensionVersion()
                    } else {
                        -1
                    }
                sdkExtVersion >= 4
            }
                .getOrDefault(false)

        if (!canResolve) return null

        return try {
            withTimeoutOrNull(3000L, AdServicesLookup(context, null, 8))
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Log-only.
            Gartelor.logger.warning(
                "Gartelor.Lifecycle",
                "ASID AdServices resolve failed (${t.javaClass.name}): ${t.message}"
            )
            null
        }
    }

    @Throws(RemoteException::class)
    override fun accept(client: zzaz, source: TaskCompletionSource<Any?>) {
        // The completion source is wrapped in TaskCallback(1, …) so the client can complete the
        // pending task.
        client.zzK(TaskCallback(1, source))
    }

    /**
     * Kind 1 adds a two-argument handler to the request pipeline and kind 6 adds a three-argument
     * handler to the response pipeline. Any other kind attaches to an already installed
     * SendPlugin. If the handler's arity does not match the branch, the cast throws
     * ClassCastException.
     */
    override fun installHook(client: NetworkClient, handler: HookHandler) {
        when (kind) {
            1 -> {
                val function = handler as Function2<*, *, *>
                client.requestPipeline.intercept(PipelinePhases.REQUEST_PHASE, RequestInterceptor(function, null, 0))
            }
            6 -> {
                val function = handler as Function3<*, *, *, *>
                client.responsePipeline.intercept(PipelinePhases.RESPONSE_PHASE, ResponseInterceptor(function, null, 1))
            }
            else -> {
                val function = handler as Function3<*, *, *, *>
                val plugin = SendPlugin.FACTORY
                val pluginsKey = PluginRegistry.PLUGINS_KEY
                val plugins = client.attributes.getOrNull(pluginsKey) as AttributeMap?
                val installed = plugins?.getOrNull(SendPlugin.KEY)
                if (installed != null) {
                    val sendPlugin = installed as SendPlugin
                    val interceptor = SendInterceptor(function, client, null, 2)
                    sendPlugin.interceptors.add(interceptor)
                } else {
                    // Without the plugin, no interceptor is added; the message tells the caller to
                    // install it in the client config first.
                    MessageHelpers.fail(
                        StringBuilder("Plugin ").append(plugin),
                        " is not installed. Consider using `install(",
                        SendPlugin.KEY,
                        ")` in client config first."
                    )
                }
            }
        }
    }

    /**
     * Levels of 4 (INFO) and above always pass; lower levels pass only when the
     * FirebaseCrashlytics tag is enabled, so debug and verbose are usually off while warn always
     * logs.
     */
    fun isLoggable(level: Int): Boolean {
        return 4 <= level || Log.isLoggable("FirebaseCrashlytics", level)
    }

    override fun create(container: ComponentContainer): Any {
        return Registrar.`_lambda$getComponents$0$Registrar`(container)
    }

    override fun prepare(block: (Any?) -> Unit): Any {
        return CallbackPlugin(block)
    }

    @Throws(JSONException::class)
    override fun parseSettingsJson(currentTimeProvider: SessionUtils, json: JSONObject): CrashlyticsSettings {
        json.optInt("settings_version", 0)
        val cacheDuration = json.optInt("cache_duration", 3600)
        val onDemandUploadRate = json.optDouble("on_demand_upload_rate_per_minute", 10.0)
        val onDemandBackoffBase = json.optDouble("on_demand_backoff_base", 1.2)
        val onDemandBackoffStep = json.optInt("on_demand_backoff_step_duration_seconds", 60)
        val sessionSettings =
            if (json.has("session")) {
                SessionSettings(json.getJSONObject("session").optInt("max_custom_exception_events", 8))
            } else {
                SessionSettings(JSONObject().optInt("max_custom_exception_events", 8))
            }
        val features = json.getJSONObject("features")
        val featureFlags = FeatureFlags(
            features.optBoolean("collect_reports", true),
            features.optBoolean("collect_anrs", false),
            features.optBoolean("collect_build_ids", false)
        )
        // An explicit expires_at wins; otherwise the default 3600-second cache gives now +
        // 3,600,000 ms.
        val expiresAt =
            if (json.has("expires_at")) json.optLong("expires_at")
            else cacheDuration * 1000L + System.currentTimeMillis()
        return CrashlyticsSettings(
            expiresAt,
            sessionSettings,
            featureFlags,
            onDemandUploadRate,
            onDemandBackoffBase,
            onDemandBackoffStep
        )
    }

    /**
     * Kind 20 accepts everything, kind 24 accepts unmarked items, and all other kinds accept
     * enabled items; an item of the wrong type throws ClassCastException.
     */
    override fun evaluate(item: Any?): Boolean {
        return when (kind) {
            20 -> true
            24 -> !(item as MarkedItem).marked
            else -> (item as ToggleItem).enabled
        }
    }

    override fun install(plugin: Any, scope: NetworkClient) {
        val callbackPlugin = plugin as CallbackPlugin
        // The callback plugin runs in the callback phase of the response pipeline.
        scope.responsePipeline.intercept(PipelinePhases.CALLBACK_PHASE, CallbackInterceptor(callbackPlugin, null))
    }

    /**
     * The token and id are fetched independently; a failure in either is logged and leaves that
     * field as an empty string, so the result can be partly empty.
     */
    suspend fun fetchAuthInfo(firebaseInstallationsApi: FirebaseInstallationsApi): InstallationInfo {
        var authToken = ""
        try {
            val tokenResult = firebaseInstallationsApi.getToken().await() as AuthTokenResult
            authToken = tokenResult.token
        } catch (e: Exception) {
            Log.w("FirebaseSessions", "Error getting authentication token.", e)
        }

        var installationId = ""
        try {
            val id: String? = firebaseInstallationsApi.id.await()
            if (id != null) {
                installationId = id
            }
        } catch (e: Exception) {
            Log.w("FirebaseSessions", "Error getting Firebase installation id .", e)
        }

        return InstallationInfo(installationId, authToken)
    }

    override fun get(): Any? {
        return ProvidedDefaults.DEFAULT
    }

    /**
     * As a chunk iterator it is always empty: isEnded is true and next returns false, so there is
     * never a current chunk and these getters throw.
     */
    override fun getChunkEndTimeUs(): Long {
        throw NoSuchElementException()
    }

    override fun getChunkStartTimeUs(): Long {
        throw NoSuchElementException()
    }

    override fun getDataSpec(): DataSpec {
        throw NoSuchElementException()
    }

    /**
     * Links this plugin to the key under which CallbackPlugin instances are looked up.
     */
    override val key: PluginKey
        get() = CallbackPlugin.KEY

    fun debug(message: String) {
        if (isLoggable(3)) {
            Log.d("FirebaseCrashlytics", message, null)
        }
    }

    /**
     * Kind 25 uses elapsedRealtime, which counts from boot and is unaffected by wall-clock
     * changes; all other kinds use wall-clock milliseconds.
     */
    fun now(): Long {
        return when (kind) {
            25 -> SystemClock.elapsedRealtime()
            else -> System.currentTimeMillis()
        }
    }

    override fun isEnded(): Boolean {
        return true
    }

    fun verbose(message: String) {
        if (isLoggable(2)) {
            Log.v("FirebaseCrashlytics", message, null)
        }
    }

    fun warn(e: Exception?, message: String) {
        if (isLoggable(5)) {
            Log.w("FirebaseCrashlytics", message, e)
        }
    }

    override fun next(): Boolean {
        return false
    }

    override fun reset() {}

    /**
     * Ignores its input and always completes successfully with true.
     */
    override fun then(result: Void?): Task<Boolean> {
        return Tasks.forResult(true)
    }

    // Maps a failed task to a FirebaseAuthException.
    override fun then(task: Task<Any?>): Task<Void?> {
        // A successful task completes with a null result; a failure always becomes INTERNAL_ERROR,
        // with an empty message if the task carries no exception.
        if (task.isSuccessful) {
            return Tasks.forResult<Void?>(null)
        }
        val exception = task.exception
        val message = if (exception != null) exception.message else ""
        return Tasks.forException<Void?>(FirebaseAuthException("INTERNAL_ERROR", zzac.zzb(message)))
    }
}
