/*
 * Sizes every request as a square taken from the current display metrics, ignoring the request
 * itself, and compares providers by their context.
 */
package unnamed

import android.content.Context
import kotlin.math.max

/**
 * A [SizeProvider] that uses the larger display dimension as both width and height.
 */
internal class DisplaySizeProvider(
    private val context: Context
) : SizeProvider {
    override fun getSize(request: SizeRequest): PixelSize {
        val displayMetrics = context.resources.displayMetrics
        // For a 1080x2400 display, both sides become 2400.
        val maxDimension = max(displayMetrics.widthPixels, displayMetrics.heightPixels)
            .let { MaxDimension(it) }
        return PixelSize(maxDimension, maxDimension)
    }

    /**
     * Equal contexts mean equal providers, which keeps equality consistent with hashCode below.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DisplaySizeProvider) return false

        return context == other.context
    }

    override fun hashCode() = context.hashCode()
}
