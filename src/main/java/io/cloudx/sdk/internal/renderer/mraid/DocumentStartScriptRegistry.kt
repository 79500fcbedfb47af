package io.cloudx.sdk.internal.renderer.mraid

import androidx.annotation.VisibleForTesting

/**
 * Owns a document-start script registration and clears it on replacement or removal.
 */
@VisibleForTesting
internal class DocumentStartScriptRegistry {
    private var registration: DocumentStartScriptRegistration? = null

    fun remove() {
        try {
            registration?.remove()
        } finally {
            // Cleared even when removal throws, so it is never retried.
            registration = null
        }
    }

    fun replace(newRegistration: DocumentStartScriptRegistration) {
        // A throw here leaves newRegistration unstored.
        remove()
        registration = newRegistration
    }
}
