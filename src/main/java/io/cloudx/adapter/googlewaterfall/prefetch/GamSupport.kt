/*
 * Chooses the Google source for a placement by its type; the when needs a branch for every
 * PlacementType.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.adapter.googlecommon.PlacementType

/** Selects the per-network source. */
fun PlacementConfig.adSource(): GoogleAdSource = when (type) {
    PlacementType.Gam -> GamSource
    PlacementType.AdMob -> AdMobSource
}
