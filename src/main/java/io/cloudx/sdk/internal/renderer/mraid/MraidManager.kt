package io.cloudx.sdk.internal.renderer.mraid

import io.cloudx.sdk.internal.common.ViewExposure

/**
 * Truncates toward zero, so 300 px at density 2.75 becomes 109 dp, not 110.
 */
private fun Int.toDensityIndependentPixels(density: Float): Int = (this / density).toInt()

internal fun ViewExposure.toJavaScriptArgument(density: Float): String =
    "{" + "\"exposedPercentage\":" + this.exposedPercentage + "," +
            "\"visibleRectangle\":{" +
            "\"x\":" + visibleRectangle.x.toDensityIndependentPixels(density) + "," +
            "\"y\":" + visibleRectangle.y.toDensityIndependentPixels(density) + "," +
            "\"width\":" + visibleRectangle.width.toDensityIndependentPixels(density) + "," +
            "\"height\":" + visibleRectangle.height.toDensityIndependentPixels(density) +
            "},\"occlusionRectangles\":null" + "}"

/**
 * Backslashes are escaped first; escaping them later would double the backslashes added for quotes
 * and line breaks.
 */
internal fun String.toJavaScriptArgument(): String =
    "'" + replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r") + "'"
