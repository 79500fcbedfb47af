/*
 * Pairs a Java reflection type with an optional Kotlin type, and compares and hashes by the Kotlin
 * type whenever one exists.
 */
package unnamed

import java.lang.reflect.Type
import kotlin.reflect.KType

class TypeInfo(
    val reifiedType: Type,
    val kotlinType: KType?,
) {
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(!(other is TypeInfo)) return false
        // reifiedType decides equality only when both sides lack a kotlinType; hashCode follows
        // the same rule.
        if (kotlinType == null) {
            if (other.kotlinType == null)
                return reifiedType == other.reifiedType
            else
                return false
        } else {
            return kotlinType == other.kotlinType
        }
    }

    override fun hashCode(): Int =
        kotlinType?.hashCode() ?: reifiedType.hashCode()

    override fun toString(): String =
        "TypeInfo(${kotlinType ?: reifiedType})"
}
