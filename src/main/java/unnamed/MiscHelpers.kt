/*
 * Gathers stateless helpers for assembling strings with StringBuilder, drawing Compose vector
 * paths, bookkeeping Compose groups and remembered state, creating coroutine scopes, mixing hash
 * codes and mapping numeric child event codes to names. Several of them append to a builder the
 * caller passes in and return its whole text, so results include whatever that builder already
 * held.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

import com.ironsource.x5
import com.mbridge.msdk.foundation.tools.q0

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

object MiscHelpers {
    /**
     * The caller's builder is mutated, so a builder already holding "a" with arguments "[", 5, "]"
     * returns "a[5]".
     */
    fun appendAndGet(builder: StringBuilder, prefix: String, value: Long, suffix: String): String {
        builder.append(prefix)
        builder.append(value)
        builder.append(suffix)
        return builder.toString()
    }

    fun closeResource(result: AutoCloseable) {
        result.close()
    }

    /**
     * Returns every node the builder holds, including any added before this call, after two
     * relative segments and a close.
     */
    fun buildPathNodes(builder: androidx.compose.ui.graphics.vector.PathBuilder, p1: Float, v1: Float, p2: Float, v2: Float): List<androidx.compose.ui.graphics.vector.PathNode> {
        builder.lineToRelative(p1, v1)
        builder.lineToRelative(p2, v2)
        builder.close()
        return builder.nodes
    }

    fun joinIntsWith(a: Int, b: Int, sep: String): String {
        val builder = StringBuilder()
        builder.append(a)
        builder.append(sep)
        builder.append(b)
        return builder.toString()
    }

    /**
     * Order is prefix, p1, p2, v, suffix: (7, "a", "b", "c", "d") gives "abc7d".
     */
    fun buildWithInt(v: Int, prefix: String, p1: String, p2: String, suffix: String): String {
        val builder = StringBuilder(prefix)
        builder.append(p1)
        builder.append(p2)
        builder.append(v)
        builder.append(suffix)
        return builder.toString()
    }

    fun concatWithChar(ch: Char, prefix: String, sep: String): String {
        val builder = StringBuilder(prefix)
        builder.append(sep)
        builder.append(ch)
        return builder.toString()
    }

    /**
     * The int goes third, after p2 and p3: (9, "x", "y", "z") appends "xy9z".
     */
    fun appendFourParts(p1: Int, p2: String, p3: String, p4: String, builder: StringBuilder) {
        builder.append(p2)
        builder.append(p3)
        builder.append(p1)
        builder.append(p4)
    }

    // Only the non-null checks on the parameters are performed.
    fun requireNonNullArgs(a: androidx.compose.runtime.Applier<*>, b: androidx.compose.runtime.SlotWriter, c: androidx.compose.runtime.RememberManager) {
    }

    /**
     * The SupervisorJob lets one child fail without cancelling its siblings or the scope; a null
     * parent makes it a root job, and cancelling a non-null parent cancels it.
     */
    fun createSupervisorScope(parent: Job?, dispatcher: CoroutineDispatcher): CoroutineScope {
        val sup = SupervisorJob(parent)
        return CoroutineScope(dispatcher + sup)
    }

    fun composeError(message: String): KotlinNothingValueException {
        androidx.compose.runtime.composeRuntimeError(message)
        return KotlinNothingValueException()
    }

    /**
     * Codes outside 1..5 yield the four-letter text "null", not a null reference.
     */
    fun childEventName(eventType: Int): String {
        return when (eventType) {
            1 -> "CHILD_REMOVED"
            2 -> "CHILD_ADDED"
            3 -> "CHILD_MOVED"
            4 -> "CHILD_CHANGED"
            5 -> "VALUE"
            else -> "null"
        }
    }

    /**
     * Codes 1..4 map to themselves; 5, which childEventName names VALUE, and every other code
     * throw NullPointerException.
     */
    fun mapToOrdinal(eventType: Int): Int {
        return when (eventType) {
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            else -> throw NullPointerException()
        }
    }

    fun reportConcatenated(a: String, b: String, tag: String) {
        val result: String = a + b
        q0.b(tag, result)
    }

    /**
     * Appending a File adds its path text after the prefix.
     */
    fun concatFile(file: File, prefix: String): String {
        val sb = java.lang.StringBuilder(prefix)
        sb.append(file)
        return sb.toString()
    }

    /**
     * A null message is appended as the text "null" by StringBuilder.
     */
    fun appendErrorMessage(e: Throwable, builder: StringBuilder): String {
        val msg = e.message
        builder.append(msg)
        return builder.toString()
    }

    fun concatBuilder(builder: StringBuilder, prefix: String): String {
        val content = builder.toString()
        val sb = java.lang.StringBuilder(prefix)
        sb.append(content)
        return sb.toString()
    }

    /**
     * The argument is only handed to ResultChecks.throwOnFailure; the new list does not depend on
     * it.
     */
    fun newArrayListChecked(result: Any?): ArrayList<Any?> {
        ResultChecks.throwOnFailure(result)
        return ArrayList<Any?>()
    }

    fun createIndexedLambda(result: Any?): IndexedLambda {
        ResultChecks.throwOnFailure(result)
        return IndexedLambda(0)
    }

    /**
     * Computes (value - center) * scale + offset: value 10, center 4, scale 2, offset 1 gives 13.
     */
    fun scaleOffset(value: Float, center: Float, scale: Float, offset: Float): Float {
        val delta = value - center
        val scaled = delta * scale
        return scaled + offset
    }

    /**
     * Computes (h1 + f1.hashCode()) * h2 with Int overflow wrapping, the usual step for folding
     * one field into a running hash.
     */
    fun combineFloatHash(f1: Float, h1: Int, h2: Int): Int {
        val sum = h1 + f1.hashCode()
        return sum * h2
    }

    /**
     * Computes (a * b + c) * d: 2, 31, 5, 31 gives (62 + 5) * 31 = 2077.
     */
    fun combineIntHash(a: Int, b: Int, c: Int, d: Int): Int {
        val product = a * b
        val sum = product + c
        return sum * d
    }

    /**
     * The long is read as the packed bits of a Color; that color's hash is folded in as in
     * combineFloatHash.
     */
    fun combineColorHash(l1: Long, h1: Int, h2: Int): Int {
        val c = Color(l1.toULong())
        val sum = h1 + c.hashCode()
        return sum * h2
    }

    /**
     * The list text comes before the prefix: an empty builder, prefix "x" and [1, 2] give "[1,
     * 2]x".
     */
    fun appendListAndGet(builder: StringBuilder, prefix: String, items: List<*>): String {
        builder.append(items)
        builder.append(prefix)
        return builder.toString()
    }

    // Closes the replaceable group the caller has opened.
    @Composable
    fun rememberColorState(color: Long): androidx.compose.runtime.State<Color> {
        // The State is remembered inside the caller's group before that group is closed, so the
        // same State object is reused across recompositions while its value tracks color.
        val wrapped = Color(color.toULong())
        val state = rememberUpdatedState(wrapped)
        currentComposer.endReplaceableGroup()
        return state
    }

    // Leaves a new replaceable group open for the caller.
    @Composable
    fun rememberTopStartBoxPolicy(alignment: androidx.compose.ui.Alignment.Companion, propagateMinConstraints: Boolean, key: Int): androidx.compose.ui.layout.MeasurePolicy {
        // The policy is remembered in the enclosing group before the new group starts, keyed by
        // alignment and propagateMinConstraints.
        val topStart = alignment.TopStart
        val policy = androidx.compose.foundation.layout.rememberBoxMeasurePolicy(topStart, propagateMinConstraints)
        currentComposer.startReplaceableGroup(key)
        return policy
    }

    /**
     * Adding an id the set already holds leaves it unchanged.
     */
    fun addIdToSet(source: x5, targetSet: MutableSet<Any?>) {
        val id = source.b()
        targetSet.add(id)
    }

    fun isConcatEqual(a: String, b: String, expected: String): Boolean {
        val builtStr = a + b
        return expected == builtStr
    }

    /**
     * The moves are absolute then relative: starting at (1, 2) with dx 3 and dy 4, the pen ends at
     * (4, 6).
     */
    fun moveAndLineTo(builder: androidx.compose.ui.graphics.vector.PathBuilder, x1: Float, y1: Float, dx: Float, dy: Float) {
        builder.moveTo(x1, y1)
        builder.horizontalLineToRelative(dx)
        builder.verticalLineToRelative(dy)
    }

    /**
     * Appends like appendAndGet but returns nothing.
     */
    fun appendAll(builder: StringBuilder, p1: String, value: Long, p2: String) {
        builder.append(p1)
        builder.append(value)
        builder.append(p2)
    }
}
