/*
 * Runs bitmap transformations over a task result's drawable. A BitmapDrawable's own bitmap is
 * reused when its config is allowed; otherwise the drawable is rendered using the options. The
 * bitmap then passes through each transformation in order and is wrapped in a new BitmapDrawable,
 * with the input's scale, origin and metadata.
 */
package unnamed

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/** Converts the result's drawable to a bitmap, applies [transformations] and wraps the output again. */
suspend fun CoroutineScope.transformBitmap(
    input: TaskResult,
    options: BitmapOptions,
    transformations: List<BitmapTransformation>,
    request: ImageRequest,
): TaskResult {
    val drawable = input.drawable
    var bitmap: Bitmap

    // The drawable's own bitmap is used when its config can be transformed directly.
    if (drawable is BitmapDrawable) {
        bitmap = drawable.bitmap
        // A bitmap with no config is checked as if it were ARGB_8888.
        val config = bitmap.config ?: Bitmap.Config.ARGB_8888
        if (config !in Utils.allowedConfigs) {
            bitmap = DrawableUtils.toBitmap(
                drawable,
                options.bitmapConfig,
                options.size,
                options.scaling,
                options.allowInexact,
            )
        }
    } else {
        bitmap = DrawableUtils.toBitmap(
            drawable,
            options.bitmapConfig,
            options.size,
            options.scaling,
            options.allowInexact,
        )
    }

    for (transformation in transformations) {
        bitmap = transformation.transform(bitmap, options.size)
        // Checked after each transformation, so a cancelled coroutine stops between steps by
        // throwing CancellationException.
        ensureActive()
    }

    val result = BitmapDrawable(request.context.resources, bitmap)
    return TaskResult(result, input.scale, input.origin, input.metadata)
}
