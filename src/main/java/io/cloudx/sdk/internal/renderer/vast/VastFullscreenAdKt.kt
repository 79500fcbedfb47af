package io.cloudx.sdk.internal.renderer.vast

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Fallback skip floor when no skip offset resolves (5 s).
 */
internal val DEFAULT_VIDEO_SKIP_FLOOR: Duration = 5.seconds

/** Resolves the skip offset: the player's skip delay first, else the VAST Skipoffset as time or percent of duration. */
internal fun resolveRewardedSkipOffset(
    playerSkipDelay: Duration,
    skipOffset: VastSkipOffset?,
    duration: Duration,
): Duration? {
    // A finite player delay wins; a non-finite one falls through to Skipoffset.
    if (playerSkipDelay.isFinite()) return playerSkipDelay
    return when (skipOffset) {
        is VastSkipOffset.Time -> skipOffset.offset
        is VastSkipOffset.Percent -> if (duration.isFinite()) {
            // For example, 25% of a 40 s duration gives 10 s. A non-finite duration gives null.
            duration * (skipOffset.percent / 100.0)
        } else {
            null
        }
        null -> null
    }
}

/** Skip floor: explicit offset, or the 5 s default. */
internal fun resolveSkipFloor(
    playerSkipDelay: Duration,
    skipOffset: VastSkipOffset?,
    duration: Duration,
): Duration = resolveRewardedSkipOffset(playerSkipDelay, skipOffset, duration) ?: DEFAULT_VIDEO_SKIP_FLOOR
