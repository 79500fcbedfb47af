/*
 * Session-start event whose JSON body holds the orientation and the mmp entries as an array. The
 * body is built once during construction and returned unchanged by toJson.
 */
package unnamed

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

public class SessionStartEvent(
    public val orientation: String,
    public val mmp: List<String>
) : Event(type = "session_start") {
    private val json: JsonObject = buildJsonObject {
        put("orientation", orientation)
        putJsonArray("mmp") {
            for (item in mmp) add(item)
        }
    }
    override fun toJson(): JsonObject = json
    /**
     * Equality and hashing use only orientation and mmp.
     */
    override fun equals(other: Any?): kotlin.Boolean =
        this === other || (other is SessionStartEvent &&
            orientation == other.orientation &&
            mmp == other.mmp)
    override fun hashCode(): Int =
        31 * orientation.hashCode() +
            mmp.hashCode()
    /**
     * The label printed is "SessionStart", without the Event suffix.
     */
    override fun toString(): String = 
        "SessionStart" + "(" + "orientation" + "=" + "$orientation" + ", " + "mmp" + "=" + "$mmp" + ")"
}
