/*
 * Holds a width and a height with value equality, plus a ZERO instance whose sides are both
 * UndefinedDimension.
 */
package unnamed

internal class PixelSize constructor(
    val width: AtomicHelper,
    val height: AtomicHelper
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other
            !is PixelSize
        ) return false

        if (width != other.width) return false
        if (height != other.height) return false

        return true
    }

    override fun hashCode(): Int {
        var result = width.hashCode()
        // Uses the standard 31-multiplier combination: hashes 2 and 3 give 31*2+3 = 65.
        result = 31 * result + height.hashCode()
        return result
    }

    override fun toString() = "Size(width=$width, height=$height)"

    companion object {
        @JvmField
        val ZERO = PixelSize(UndefinedDimension.INSTANCE, UndefinedDimension.INSTANCE)
    }
}
