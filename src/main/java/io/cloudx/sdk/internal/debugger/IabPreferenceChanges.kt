/*
 * Turns SharedPreferences change callbacks into a Flow of Unit signals for the given keys,
 * registering one listener per collector and removing it when collection stops.
 */
package io.cloudx.sdk.internal.debugger

import android.content.SharedPreferences
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

internal fun iabPreferenceChanges(
    prefs: SharedPreferences,
    keys: Set<String>,
): Flow<Unit> = callbackFlow {
    val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, changedKey ->
        if (changedKey == null || changedKey in keys) {
            trySend(Unit)
        }
    }
    prefs.registerOnSharedPreferenceChangeListener(listener)
    // Suspends until the collector cancels, then unregisters the listener so it stops firing.
    awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
}
