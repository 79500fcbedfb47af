package unnamed

/**
 * Gives the size that an image is loaded at.
 */
interface SizeResolver {
    fun size(request: SizeRequest): Any
}
