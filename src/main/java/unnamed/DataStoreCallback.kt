/*
 * Serves as one of two DataStore hooks for NamedPreferencesStore, chosen by kind: 0 handles
 * corrupted data by logging a warning and substituting empty preferences, while any other kind
 * builds a SharedPreferences migration under the store's name.
 */
package unnamed

import android.content.Context
import android.os.Process
import android.util.Log
import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.emptyPreferences

internal class DataStoreCallback(
    private val store: NamedPreferencesStore,
    private val kind:Int
) : (Any?) -> Any? {
    /**
     * The argument's type must match kind, or the cast fails with ClassCastException.
     */
    override fun invoke(e: Any?) = when (kind) {
        0 -> {
            e as CorruptionException
            Log.w(
                NamedPreferencesStore::class.simpleName,
                "CorruptionException in ${store.name} DataStore running in process ${Process.myPid()}", e
            )
            emptyPreferences()
        }
        else -> {
            e as Context
            listOf(SharedPreferencesMigration(e, store.name))
        }
    }
}
