package io.cloudx.sdk.internal.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/** Scopes and dispatchers of the SDK; every scope is supervised so one failed job spares the rest. */
internal object ThreadUtils {
    val IODispatcher: CoroutineDispatcher = Dispatchers.IO

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun createScope(name: String, dispatcher: CoroutineDispatcher): CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher + CoroutineName(name))

    fun createIOScope(name: String): CoroutineScope = createScope(name, IODispatcher)

    fun createMainScope(name: String): CoroutineScope = createScope(name, Dispatchers.Main)

    fun createMainImmediateScope(name: String): CoroutineScope = createScope(name, Dispatchers.Main.immediate)

    /** Runs [block] at once on the main thread, or posts it there from any other thread. */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }
}

internal suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T =
    withContext(ThreadUtils.IODispatcher, block)

internal suspend fun <T> withMainContext(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main, block)

internal suspend fun <T> withMainImmediateContext(block: suspend CoroutineScope.() -> T): T =
    withContext(Dispatchers.Main.immediate, block)

/**
 * One instance per application context, made on first use: one per process in an app, a new one
 * for each test's application.
 */
internal class ContextSingleton<T>(private val factory: (Context) -> T) {
    @Volatile
    private var instance: Pair<Context, T>? = null

    fun get(context: Context): T {
        val app = context.applicationContext ?: context
        instance?.takeIf { it.first === app }?.let { return it.second }
        return synchronized(this) {
            instance?.takeIf { it.first === app }?.second ?: factory(app).also { instance = app to it }
        }
    }
}

internal fun randomUUID(): String = UUID.randomUUID().toString()

/** The app's default preferences, where consent management platforms write the IAB keys. */
@Suppress("DEPRECATION")
internal fun createIabSharedPreferences(context: Context): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(context.applicationContext ?: context)
