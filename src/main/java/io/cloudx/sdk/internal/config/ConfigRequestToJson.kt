/*
 * Serialises a ConfigRequest to a JSON string using org.json, nesting the sdk and privacy objects
 * and arrays of adapter and mediator metadata.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.initialization.toJsonObject
import io.cloudx.sdk.internal.mediator.toJsonObject
import org.json.JSONArray
import org.json.JSONObject

internal fun ConfigRequest.toJson(): String {
    return JSONObject().apply {
        put("id", id)
        put("sdk", sdk.toJson())
        put("privacy", privacy.toJson())
        // The key is written only when the value is non-null, so the default leaves it absent
        // rather than false.
        forceTestMode?.let { put("forceTestMode", it) }
        // Both arrays are always present and are written as [] when there is no metadata.
        put("adapters", JSONArray().apply {
            adapterMetadata.forEach { put(it.toJsonObject()) }
        })
        put("mediators", JSONArray().apply {
            mediatorMetadata.forEach { put(it.toJsonObject()) }
        })
    }.toString()
}
