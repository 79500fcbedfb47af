/*
 * Exception carrying a VAST error code plus any wrapper error URLs.
 */
package io.cloudx.sdk.internal.renderer.vast

internal class VastException(
    val vastErrorCode: Int,
    message: String,
    cause: Throwable? = null,
    val wrapperErrorUrls: List<String> = emptyList(),
) : RuntimeException(message, cause)
