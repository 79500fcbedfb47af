/*
 * Looks up one identifier for a Context, picked by branch. It returns null without any lookup when
 * that branch's enabled flag is false. Otherwise the fetch runs on the IO dispatcher under a
 * context element that carries the identifier's name.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdIdCollector(
    val state: AdIdSource,
    val branch: Int,
) : suspend (Context) -> Any? {

    override suspend fun invoke(context: Context): Any? {
        // Any branch other than 0 or 1 takes the third flag and name, so out-of-range values are
        // not rejected.
        val enabled = when (branch) {
            0 -> state.adjustEnabled.value
            1 -> state.appsFlyerEnabled.value
            else -> state.tenjinEnabled.value
        }
        if (!enabled) {
            return null
        }
        val name = when (branch) {
            0 -> "Adjust adid"
            1 -> "AppsFlyer ID"
            else -> "Tenjin ID"
        }
        return withContext(
            Dispatchers.IO,
            NamedLookup(name, AdIdFetcher(context, state, null, branch), null)
        )
    }
}
