/*
 * Size resolver that ignores the request. All instances are equal to each other and share one hash
 * code.
 */
package unnamed

/** Always resolves to [PixelSize.ZERO]. */
class ZeroSizeResolver : SizeResolver {
    override fun size(request: SizeRequest): Any = PixelSize.ZERO

    override fun equals(other: Any?): Boolean {
        return this === other || other is ZeroSizeResolver
    }

    override fun hashCode(): Int = PixelSize.ZERO.hashCode()
}
