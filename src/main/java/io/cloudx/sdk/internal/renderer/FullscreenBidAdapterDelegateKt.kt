package io.cloudx.sdk.internal.renderer

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The fixed 5s default that [resolveCloseButtonDelay] falls back to when no usable player config
 * delay is given.
 */
internal val DEFAULT_CLOSE_BUTTON_DELAY = 5.toDuration(DurationUnit.SECONDS)

/**
 * Resolves the close-button reveal delay from the player config, or falls back to
 * [DEFAULT_CLOSE_BUTTON_DELAY] when that delay is null or not finite.
 */
internal fun resolveCloseButtonDelay(playerConfigCloseDelay: Duration?): Duration =
  playerConfigCloseDelay?.takeIf { it.isFinite() } ?: DEFAULT_CLOSE_BUTTON_DELAY
