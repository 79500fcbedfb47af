package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.initialization.RendererFactories

/** The SDK's MRAID and VAST renderers (not in this build yet: CloudX creatives fail to load). */
internal val sdkRendererFactories = RendererFactories(
    banner = { _, _, _, type, _, _, _, _, _, _, _ -> error("No $type renderer in this build") },
    interstitial = { _, _, _, type, _, _, _, _, _, _ -> error("No $type renderer in this build") },
    rewarded = { _, _, _, _, type, _, _, _, _, _, _ -> error("No $type renderer in this build") },
)
