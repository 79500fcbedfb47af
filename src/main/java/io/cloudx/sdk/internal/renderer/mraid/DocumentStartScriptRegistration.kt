/*
 * Removes a group of document-start script handlers together. It tries every handler even when
 * some throw, then rethrows only the first exception, so one failure doesn't leave later scripts
 * registered.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.annotation.SuppressLint

import androidx.annotation.VisibleForTesting
import androidx.webkit.ScriptHandler

@VisibleForTesting
internal class DocumentStartScriptRegistration(
    private val handlers: List<ScriptHandler>,
) {
    @SuppressLint("RequiresFeature")
    fun remove() {
        var firstError: Exception? = null
        handlers.forEach { handler ->
            try {
                handler.remove()
            } catch (error: Exception) {
                if (firstError == null) {
                    firstError = error
                }
            }
        }

        firstError?.let { throw it }
    }
}
