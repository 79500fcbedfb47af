/*
 * Checks NaturalOrdering's two singletons, wrapping plain comparators with Ordering.from, and
 * ReverseOrderComparator. It also covers AndPredicate's short-circuit, text and equality, and
 * ImmutableArrayList's reads and refusals.
 */
package unnamed

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class OrderingsAndCollectionsTest {
    @Test
    fun orderingsCompareAndReverse() {
        assertTrue(NaturalOrdering.NATURAL.compare("a", "b") < 0)
        assertTrue(NaturalOrdering.REVERSE.compare("a", "b") > 0)
        // Reversing either singleton gives the other, and Ordering.from hands back an Ordering
        // unchanged.
        assertSame(NaturalOrdering.REVERSE, NaturalOrdering.NATURAL.reverse())
        assertSame(NaturalOrdering.NATURAL, NaturalOrdering.REVERSE.reverse())
        assertSame(NaturalOrdering.NATURAL, Ordering.from(NaturalOrdering.NATURAL))

        // Ordering.from wraps a plain comparator; its reverse puts longer strings first, and
        // reversing that again returns the same byLength object, not a new wrapper.
        val byLength = Ordering.from(Comparator<Any?> { a, b -> (a as String).length - (b as String).length })
        val reversed = byLength.reverse()
        assertTrue(reversed.compare("aa", "b") < 0)
        assertSame(byLength, reversed.reverse())
        assertEquals(listOf("ccc", "bb", "a"), listOf("bb", "a", "ccc").sortedWith(reversed))

        assertTrue(ReverseOrderComparator.INSTANCE.compare(1, 2) > 0)
        assertTrue((ReverseOrderComparator.INSTANCE.reversed() as Comparator<Any?>).compare(1, 2) < 0)
    }

    @Test(expected = NullPointerException::class)
    fun naturalOrderingRejectsNull() {
        NaturalOrdering.NATURAL.compare("a", null)
    }

    @Test
    fun andPredicateStopsAtFirstRejection() {
        val seen = mutableListOf<String>()
        val no = object : ObjectPredicate {
            override fun apply(input: Any?) = false.also { seen += "no" }
            override fun toString() = "no"
        }
        val yes = object : ObjectPredicate {
            override fun apply(input: Any?) = true.also { seen += "yes" }
            override fun toString() = "yes"
        }
        // Components run in list order and stop at the first false, so the third one never runs
        // and seen holds only yes, no.
        val and = AndPredicate(listOf(yes, no, yes))
        assertEquals(false, and.apply("x"))
        assertEquals(listOf("yes", "no"), seen)
        // With no components the result is true; the text joins each component's toString, and
        // equality follows the component list.
        assertTrue(AndPredicate(emptyList<Any>()).apply("x"))
        assertEquals("Predicates.and(yes,no,yes)", and.toString())
        assertEquals(and, AndPredicate(listOf(yes, no, yes)))
    }

    @Test
    fun immutableArrayListHoldsItsElements() {
        val list = ImmutableArrayList(arrayOf("a", "b", "c"))
        assertEquals(3, list.size)
        assertEquals(listOf("a", "b", "c"), list.toList())
        val copy = arrayOfNulls<Any>(3)
        // copyIntoArray returns 3 after filling the three slots.
        assertEquals(3, list.copyIntoArray(copy))
        assertArrayEquals(arrayOf("a", "b", "c"), copy)
        assertEquals(0, ImmutableArrayList.EMPTY.size)
        assertThrows(IndexOutOfBoundsException::class.java) { list[3] }
        assertThrows(UnsupportedOperationException::class.java) { (list as MutableList<Any?>).add("d") }
        // An array holding null ends in NullPointerException by the time the element is read.
        assertThrows(NullPointerException::class.java) { ImmutableArrayList(arrayOf<Any?>(null))[0] }
    }
}
