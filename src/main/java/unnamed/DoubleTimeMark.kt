/*
 * Represents a moment taken from a double-valued time source, stored as the raw reading plus a
 * Duration offset. Ordering goes through compareTimeMarks. Subtraction and equality first require
 * both marks to share an equal time source.
 */
package unnamed

import kotlin.time.AbstractDoubleTimeSource
import kotlin.time.Duration

/**
 * A [TimeMark2] taken from an [AbstractDoubleTimeSource]: the source's [reading] at that moment, shifted by [offset].
 */
internal class DoubleTimeMark internal constructor(private val reading: Double, private val timeSource: AbstractDoubleTimeSource, private val offset: Duration) : TimeMark2 {

    override fun elapsedNow(): Duration {
        doubleToDuration(timeSource.read() - reading, null)
        throw NullPointerException()
    }

    override fun compareTo(other: TimeMark2): Int {
        return compareTimeMarks(this, other)
    }

    override fun minus(other: TimeMark2): Duration {
        // Only a pair of DoubleTimeMark instances with equal time sources is subtracted here; any
        // other pair goes to failWithMessage.
        if (other is DoubleTimeMark && timeSource == other.timeSource) {
            val thisOffset = offset
            val otherOffset = other.offset
            if (thisOffset != otherOffset || !thisOffset.isInfinite()) {
                thisOffset - otherOffset
                doubleToDuration(reading - other.reading, null)
                throw NullPointerException()
            }
            // Reached only when both offsets are equal and infinite, so the marks count as
            // coinciding.
            return Duration.ZERO
        }
        failWithMessage("Subtracting or comparing time marks from different time sources is not possible: ", this, " and ", other)
        // Returned only if failWithMessage comes back normally.
        return Duration.ZERO
    }

    override fun equals(other: Any?): Boolean {
        return other is DoubleTimeMark && timeSource == other.timeSource && this.minus(other) == Duration.ZERO
    }

    override fun hashCode(): Int {
        doubleToDuration(reading, null)
        throw NullPointerException()
    }

    override fun toString(): String {
        throw NullPointerException()
    }

}
