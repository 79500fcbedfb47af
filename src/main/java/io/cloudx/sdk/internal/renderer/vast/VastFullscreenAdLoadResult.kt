package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.util.CXResult
import kotlinx.coroutines.CoroutineScope

/** Runs the ad's load pipeline. */
internal fun loadResultTask(ad: VastFullscreenAd): suspend CoroutineScope.() -> CXResult<Unit> = {
    ad.loadPipeline()
}
