/*
 * An event named link_sdk_compatibility whose JSON payload lists each SDK's name and version under
 * an sdks array.
 */
package unnamed

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

public class LinkSdkCompatibility(public val sdks: List<LinkCompatibleSdksList>,) :
    Event("link_sdk_compatibility") {
    /**
     * Built once from sdks at construction, so toJsonObject returns this same object on every
     * call.
     */
    private val json: JsonObject =
        buildJsonObject {
            putJsonArray("sdks") {
                sdks.forEach {
                    add(
                        buildJsonObject {
                            put("sdk", it.sdk)
                            put("version", it.version)
                        },
                    )
                }
            }
        }

    override fun toJsonObject(): JsonObject = json

    /**
     * Equality and hash depend on sdks alone, the only input json is built from.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkSdkCompatibility) return false

        if (sdks != other.sdks) return false

        return true
    }

    override fun hashCode(): Int = sdks.hashCode()

    override fun toString(): String = "Compatibility(sdks=$sdks)"
}
