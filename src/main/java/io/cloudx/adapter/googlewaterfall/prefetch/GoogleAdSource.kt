/*
 * Builds ad requests and banner views for Google Ad Manager or AdMob behind one interface, and
 * maps Google's load error codes to LoadErrorKind. Both sources tag their requests with the
 * request agent "cloudx". NativeLoadCallbacks is the shape of native load, failure, impression and
 * click events.
 */
package io.cloudx.adapter.googlewaterfall.prefetch

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAd
import io.cloudx.adapter.googlecommon.LoadErrorKind

/** The requests and banner views of one Google service. */
interface GoogleAdSource {
    fun request(): AdRequest
    fun bannerView(context: Context): BaseAdView
}

/** Google Ad Manager. */
object GamSource : GoogleAdSource {
    /**
     * The Ad Manager request and view are still an AdRequest and a BaseAdView, so callers don't
     * need to branch on the service.
     */
    override fun request(): AdRequest = AdManagerAdRequest.Builder().setRequestAgent("cloudx").build()
    override fun bannerView(context: Context): BaseAdView = AdManagerAdView(context)
}

/** AdMob. */
object AdMobSource : GoogleAdSource {
    override fun request(): AdRequest = AdRequest.Builder().setRequestAgent("cloudx").build()
    override fun bannerView(context: Context): BaseAdView = AdView(context)
}

/** What a native [com.google.android.gms.ads.AdLoader] reports, as [NativeLoader] hears it. */
interface NativeLoadCallbacks {
    fun onNativeLoaded(ad: NativeAd)
    fun onFailed(errorCode: Int, responseInfo: ResponseInfo?)
    fun onImpression()
    fun onClick()
}

/**
 * Only three codes get their own kind. Every other code, such as ERROR_CODE_INTERNAL_ERROR,
 * becomes Internal.
 */
fun toLoadErrorKind(code: Int): LoadErrorKind = when (code) {
    AdRequest.ERROR_CODE_NO_FILL -> LoadErrorKind.NoFill
    AdRequest.ERROR_CODE_NETWORK_ERROR -> LoadErrorKind.Network
    AdRequest.ERROR_CODE_INVALID_REQUEST -> LoadErrorKind.InvalidRequest
    else -> LoadErrorKind.Internal
}
