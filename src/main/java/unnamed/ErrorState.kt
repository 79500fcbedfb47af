/*
 * Image state for a failed load, carrying an optional drawable, its request and the error.
 */
package unnamed

import android.graphics.drawable.Drawable

data class ErrorState(
    val drawable: Drawable?,
    override val request: ImageLoader,
    val throwable: Throwable,
) : ImageState()
