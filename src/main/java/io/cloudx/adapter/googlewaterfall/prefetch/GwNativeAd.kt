package io.cloudx.adapter.googlewaterfall.prefetch

import com.google.android.gms.ads.nativead.NativeAd

/** Wraps a loaded [NativeAd] with its owning loader and click/impression hooks. */
class GwNativeAd(val ad: NativeAd) {
    /**
     * All three start null, and callers must check them before use.
     */
    var owner: NativeLoader? = null
    var onImpression: (() -> Unit)? = null
    var onClick: (() -> Unit)? = null
}
