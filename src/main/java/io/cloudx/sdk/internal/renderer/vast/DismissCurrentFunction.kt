package io.cloudx.sdk.internal.renderer.vast

/** Dismisses the currently shown full-screen VAST activity. */
internal fun dismissCurrentFunction(): () -> Boolean = VastAdActivity.Companion::dismissCurrent
