package io.cloudx.sdk.internal.renderer.vast

/** Matches a raised post-load error flag. */
internal val postLoadErrorFlag: suspend (Boolean) -> Boolean = { it }
