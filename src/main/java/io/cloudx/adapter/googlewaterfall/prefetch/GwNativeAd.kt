package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.nativead.NativeAd
import io.cloudx.sdk.CloudXNativeAd

/** Wraps a loaded [NativeAd] with its owning loader and click/impression hooks. */
class GwNativeAd(val ad: NativeAd) : CloudXNativeAd {
    /**
     * All three start null, and callers must check them before use.
     */
    var owner: NativeLoader? = null
    var onImpression: (() -> Unit)? = null
    var onClick: (() -> Unit)? = null
}
