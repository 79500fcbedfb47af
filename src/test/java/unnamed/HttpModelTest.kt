/*
 * Checks MediaType's text form, its case-insensitive equality and parameter lookup, TypeInfo
 * equality, and CaseInsensitiveMap with its key and entry views.
 */
package unnamed

import kotlin.reflect.typeOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class HttpModelTest {
    @Test
    fun mediaTypeQuotesOnlyWhatNeedsIt() {
        assertEquals("text/plain", MediaType("text", "plain").toString())
        // Traced: "utf-8" stays bare; "a b" is quoted for its space; an already quoted value is
        // kept; the empty one becomes ""; in the last, the quote becomes \", the backslash \\ and
        // the newline \n.
        val params = listOf(
            Parameter("charset", "utf-8"),
            Parameter("name", "a b"),
            Parameter("raw", "\"x\\\"y\""),
            Parameter("empty", ""),
            Parameter("esc", "a\"b\\\n"),
        )
        assertEquals(
            "text/plain; charset=utf-8; name=\"a b\"; raw=\"x\\\"y\"; empty=\"\"; esc=\"a\\\"b\\\\\\n\"",
            MediaType("text", "plain", params).toString()
        )
        // A quote inside that is not escaped makes the value count as unquoted.
        assertEquals("a/b; v=\"\\\"x\\\"y\\\"\"", MediaType("a", "b", listOf(Parameter("v", "\"x\"y\""))).toString())
    }

    @Test
    fun mediaTypeEqualityIgnoresCaseButNotParameters() {
        // Type and subtype compare without case and hash alike, but the parameter list takes part,
        // so dropping charset makes them differ.
        val one = MediaType("Text", "Plain", listOf(Parameter("charset", "utf-8")))
        val two = MediaType("text", "plain", listOf(Parameter("charset", "utf-8")))
        assertEquals(one, two)
        assertEquals(one.hashCode(), two.hashCode())
        assertNotEquals(one, MediaType("text", "plain"))
        assertEquals("utf-8", one.parameter("CHARSET"))
        assertNull(one.parameter("q"))
        assertEquals("*/*", MediaType.WILDCARD.toString())
    }

    @Test
    fun typeInfoComparesKotlinTypesFirst() {
        // With Kotlin types on both sides the Java classes are not compared; a null Kotlin type on
        // one side makes them differ; with null on both, the classes decide.
        assertEquals(TypeInfo(String::class.java, typeOf<String>()), TypeInfo(Any::class.java, typeOf<String>()))
        assertNotEquals(TypeInfo(String::class.java, typeOf<String>()), TypeInfo(String::class.java, null))
        assertEquals(TypeInfo(String::class.java, null), TypeInfo(String::class.java, null))
        assertNotEquals(TypeInfo(String::class.java, null), TypeInfo(Int::class.java, null))
    }
}

class CaseInsensitiveMapTest {
    @Test
    fun keysMatchInAnyCaseAndViewsWriteThrough() {
        val map = CaseInsensitiveMap()
        map["Content-Type"] = "a"
        map["accept"] = "b"
        // A later key in another case replaces the value but keeps the first spelling and its
        // place in insertion order.
        map["CONTENT-TYPE"] = "c"
        assertEquals(2, map.size)
        assertEquals("c", map["content-type"])
        assertEquals(listOf("Content-Type", "accept"), map.keys.toList())
        assertEquals(true, "ACCEPT" in map.keys)

        map.entries.first().setValue("d")
        assertEquals("d", map["Content-type"])
        map.keys.remove("Accept")
        assertEquals(listOf("Content-Type" to "d"), map.entries.map { it.key to it.value })
        // Equal to another CaseInsensitiveMap with differently cased keys, yet not to a plain map
        // holding the same pair.
        assertEquals(CaseInsensitiveMap().apply { putAll(mapOf("content-type" to "d")) }, map)
        assertEquals(false, map.equals(mapOf("Content-Type" to "d")))
    }
}
