package io.cloudx.sdk.internal.renderer.vast

import kotlinx.coroutines.CoroutineScope

/** Releases the ad's media lease, if any. */
internal fun destroyMediaLeaseTask(ad: VastFullscreenAd): suspend CoroutineScope.() -> Unit? = {
    ad.mediaLease?.close()
}
