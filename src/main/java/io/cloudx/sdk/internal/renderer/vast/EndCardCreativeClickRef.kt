package io.cloudx.sdk.internal.renderer.vast

/** Routes clicks inside an end card creative to the ad. */
internal fun endCardCreativeClickRef(ad: VastFullscreenAd): (String, Long) -> Boolean =
    ad::routeEndCardCreativeClick
