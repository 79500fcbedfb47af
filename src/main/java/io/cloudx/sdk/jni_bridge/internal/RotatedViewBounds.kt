/*
 * Finds the smallest integer rectangle, in the parent's coordinates, that holds a view after it is
 * rotated about its pivot and translated. The pure overload transforms the four corners and rounds
 * outward. The View overload reads the view's position, size, rotation and translation, chooses
 * the pivot, and then delegates to the pure overload.
 */
package io.cloudx.sdk.jni_bridge.internal

import android.os.Build
import android.view.View

import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

private const val ROUNDING_EPSILON = 0.001

/**
 * Computes the integer axis-aligned bounds of a view translated and rotated around its pivot.
 *
 * The rounding epsilon compensates for trigonometric floating-point error: without it, values
 * such as 23.0000000001 can expand to 24, while 22.9999999999 can truncate to 22.
 */
internal fun rotatedViewBounds(
    left: Int,
    top: Int,
    width: Int,
    height: Int,
    pivotX: Float,
    pivotY: Float,
    rotationDegrees: Float,
    translationX: Float,
    translationY: Float,
): ViewBounds {
    val radians = Math.toRadians(rotationDegrees.toDouble())
    val cosine = cos(radians)
    val sine = sin(radians)
    // Corners in the view's own coordinates; after rotation, any of them can be the extreme on
    // either axis.
    val localCorners = arrayOf(
        0 to 0,
        width to 0,
        width to height,
        0 to height,
    )

    var minX = Double.POSITIVE_INFINITY
    var minY = Double.POSITIVE_INFINITY
    var maxX = Double.NEGATIVE_INFINITY
    var maxY = Double.NEGATIVE_INFINITY
    for ((localX, localY) in localCorners) {
        val dx = localX - pivotX
        val dy = localY - pivotY
        // Rotates about the pivot, then adds the translation and the layout offset. Example: width
        // 100, height 50, pivot (50, 25), 90 degrees, no translation. Corner (0, 0) maps to (75,
        // -25) and corner (100, 50) maps to (25, 75), so the box is 50 wide and 100 tall, relative
        // to left and top.
        val x = dx * cosine + pivotX - dy * sine + translationX + left
        val y = dy * cosine + (dx * sine + pivotY) + translationY + top
        minX = min(minX, x)
        minY = min(minY, y)
        maxX = max(maxX, x)
        maxY = max(maxY, y)
    }
    // Flooring the minimum and taking the ceiling of the maximum rounds outward, so pixels that
    // are only partly covered are included.
    return ViewBounds(
        left = floor(minX + ROUNDING_EPSILON).toInt(),
        top = floor(minY + ROUNDING_EPSILON).toInt(),
        right = ceil(maxX - ROUNDING_EPSILON).toInt(),
        bottom = ceil(maxY - ROUNDING_EPSILON).toInt(),
    )
}

internal fun rotatedViewBounds(view: View): ViewBounds {
    // isPivotSet is only available from API 28; below that, or when no pivot was set, the view's
    // center is used as the pivot.
    val hasExplicitPivot = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && view.isPivotSet
    return rotatedViewBounds(
        left = view.left,
        top = view.top,
        width = view.width,
        height = view.height,
        pivotX = if (hasExplicitPivot) view.pivotX else view.width / 2f,
        pivotY = if (hasExplicitPivot) view.pivotY else view.height / 2f,
        rotationDegrees = view.rotation,
        translationX = view.translationX,
        translationY = view.translationY,
    )
}
