package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.CoroutineScope

/** Feeds view exposure into the impression gate; at least half exposed counts as visible. */
internal fun visibilityFeeder(ad: VastFullscreenAd): suspend CoroutineScope.() -> Unit = {
    ad.visibilityTracker.exposure.collect { exposure ->
        ad.impressionGate.onVisibilityChanged(exposure.exposedPercentage >= 50.0f)
    }
}
