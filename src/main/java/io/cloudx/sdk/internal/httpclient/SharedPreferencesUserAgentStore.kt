/*
 * Keeps one user-agent string in a private SharedPreferences file, and reads it back as null when
 * it is missing or blank.
 */
package io.cloudx.sdk.internal.httpclient

import android.content.Context
import android.content.SharedPreferences

/**
 * [UserAgentStore] backed by `SharedPreferences`.
 *
 * @param context used to reach `SharedPreferences`.
 **/
internal class SharedPreferencesUserAgentStore(
    private val context: Context,
) : UserAgentStore {

    private companion object {
        const val PREFS_NAME = "cloudx_user_agent"
        const val KEY_USER_AGENT = "webview_user_agent"
    }

    /**
     * The getter calls getSharedPreferences on every access instead of holding a reference.
     */
    private val prefs: SharedPreferences
        get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A stored blank string counts as absent, so callers get null for both cases.
     */
    override fun read(): String? =
        prefs.getString(KEY_USER_AGENT, null)?.takeIf { it.isNotBlank() }

    override fun write(userAgent: String) {
        // apply() updates memory at once but writes to disk asynchronously.
        prefs.edit().putString(KEY_USER_AGENT, userAgent).apply()
    }
}
