package unnamed

/**
 * Gives the size that an image is loaded at, in pixels.
 */
internal interface SizeProvider {
    fun getSize(request: SizeRequest): PixelSize
}
