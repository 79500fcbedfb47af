package io.cloudx.sdk.internal.renderer.vast

/** Presenter backed by the full-screen VAST activity launcher. */
internal fun defaultVastPresenter(): VastPresenter = VastPresenter(VastAdActivity.Companion::show)
