/*
 * MRAID states used here, each with the string sent to the creative.
 */
package io.cloudx.sdk.internal.renderer.mraid

internal enum class MraidState(val value: String) {
    LOADING("loading"),
    DEFAULT("default"),
    HIDDEN("hidden")
}
