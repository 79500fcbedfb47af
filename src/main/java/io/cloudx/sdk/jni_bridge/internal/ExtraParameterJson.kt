/*
 * Decodes the "value" member of a JSON object into plain Kotlin values, recursively turning nested
 * objects into insertion-ordered LinkedHashMaps, arrays into ArrayLists and JSON null into null.
 * Malformed JSON or a missing "value" key gives Result.Invalid, which is distinct from
 * Result.Value(null) for an explicit null.
 */
package io.cloudx.sdk.jni_bridge.internal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ExtraParameterJson {
    sealed interface Result {
        data class Value(val value: Any?) : Result
        object Invalid : Result
    }

    fun decode(json: String): Result = try {
        val obj = JSONObject(json)
        if (!obj.has("value")) Result.Invalid else Result.Value(convert(obj.opt("value")))
    } catch (e: JSONException) {
        Result.Invalid
    }

    private fun convert(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> LinkedHashMap<String, Any?>(value.length()).apply {
            for (key in value.keys()) put(key, convert(value[key]))
        }
        is JSONArray -> ArrayList<Any?>(value.length()).apply {
            for (i in 0 until value.length()) add(convert(value[i]))
        }
        else -> value
    }
}
