package io.cloudx.sdk.internal.httpclient

import android.content.Context
import androidx.webkit.WebViewCompat
import io.cloudx.sdk.internal.util.ContextSingleton

/**
 * Resolves and holds the installed System WebView version. A null result (no WebView provider,
 * an error) is not stored, so a later [warmUp] can still resolve it.
 */
internal class WebViewInfoProvider(
    private val resolveVersion: () -> String?,
) {

    // Only written when the resolved value is non-null.
    @Volatile
    private var warmedVersion: String? = null

    // Safe to read repeatedly after warm-up.
    fun versionOrNull(): String? = warmedVersion

    fun warmUp() {
        // An exception or a null result leaves the previous value, so a failed later warm-up never
        // clears a version already resolved.
        runCatching { resolveVersion() }.getOrNull()?.let { warmedVersion = it }
    }

    companion object {
        private val singleton = ContextSingleton<WebViewInfoProvider> { context ->
            WebViewInfoProvider { WebViewCompat.getCurrentWebViewPackage(context)?.versionName }
        }

        fun instance(context: Context): WebViewInfoProvider = singleton.get(context)
    }
}
