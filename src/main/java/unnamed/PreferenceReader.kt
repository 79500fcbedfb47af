/*
 * Reads the first DataStore snapshot and returns the value under key, or -1L when the key or the
 * snapshot is missing.
 */
package unnamed

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.firstOrNull

class PreferenceReader(val store: PreferenceStore, val key: Preferences.Key<*>) {

    suspend fun read(): Any =
        store.dataStore.data.firstOrNull()?.get(key) ?: -1L

}
