/*
 * Writes one of the three string lists of a HeaderLists into a JSON array, chosen by index: 0
 * selects first, 1 selects second, and any other value selects third.
 */
package unnamed

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

class JsonListWriter(
    private val source: HeaderLists,
    private val index: Int
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        val selectedList = when (index) {
            0 -> source.first
            1 -> source.second
            else -> source.third
        }

        for (item in selectedList) {
            builder.add(JsonPrimitive(item))
        }
    }
}
