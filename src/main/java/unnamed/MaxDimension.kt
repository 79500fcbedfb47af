package unnamed

/**
 * A side of a given number of pixels.
 */
class MaxDimension(val px: Int) : AtomicHelper() {
    override fun equals(other: Any?) = other is MaxDimension && other.px == px

    override fun hashCode() = px

    override fun toString() = px.toString()
}
