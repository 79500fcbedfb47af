package io.cloudx.sdk.internal.debugger

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Test mode requested from the debugger for the next launch: kept on disk until the next config
 * fetch takes it, which then asks the server for test mode.
 */
internal class DebuggerTestModeStore(context: Context) {
    private val prefs = context.getSharedPreferences("cloudx_debugger", Context.MODE_PRIVATE)

    fun request() {
        prefs.edit().putBoolean(KEY, true).commit()
    }

    /** The pending request, if any, without taking it. */
    fun peek(): Boolean? = if (prefs.contains(KEY)) prefs.getBoolean(KEY, false) else null

    /** Takes the pending request for a config fetch; null when there is none. */
    fun consumeForFetch(): Boolean? = peek()?.also { prefs.edit().remove(KEY).commit() }

    companion object {
        private const val KEY = "force_test_mode"
        private val singleton = ContextSingleton { DebuggerTestModeStore(it) }

        fun instance(context: Context): DebuggerTestModeStore = singleton.get(context)

        /** The store when a request is pending; null otherwise. */
        fun instanceIfPresent(context: Context): DebuggerTestModeStore? = instance(context).takeIf { it.peek() != null }
    }
}
