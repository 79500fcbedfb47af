package io.cloudx.adapter.meta

import android.os.Bundle
import androidx.annotation.Keep
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAdBase
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError as sdkToCloudXError

/** Native adapters; the bid's markup is the Meta bid payload. */
@Keep
object NativeFactory :
    CloudXAdapterFactory<CloudXAdapterParams<CloudXNativeAdAdapterListener>, CloudXNativeAdAdapter> {
    override fun create(params: CloudXAdapterParams<CloudXNativeAdAdapterListener>): CloudXNativeAdAdapter =
        MetaNativeAdapter(params.context, params.serverExtras, params.localExtras, params.adm, params.listener, params.logger)
}

/**
 * A loaded Meta native ad with its views, for the app or the SDK to render; [mediaView] is null for a
 * native banner. [isCurrent] is false once the adapter has loaded a newer ad or was destroyed.
 */
class MetaCloudXNativeAd(
    val ad: NativeAdBase,
    val mediaView: MediaView?,
    val adOptionsView: AdOptionsView,
    private val logger: CloudXLogger,
    val isCurrent: () -> Boolean,
) : CloudXNativeAd

/** Bid extras: the Meta placement of the bid, and whether an ad shown in an ad view is a native banner. */
internal fun getMetaPlacementId(extras: Bundle): String? = extras.getString("placementId")

internal fun isMetaNativeBanner(extras: Bundle): Boolean = extras.getBoolean("nativeBanner", false)

internal fun AdError?.toCloudXError(): CloudXError {
    val code = when (this?.errorCode) {
        1000 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        1001 -> CloudXErrorCode.ADAPTER_NO_FILL
        2000 -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return code.sdkToCloudXError(if (this == null) "[Meta] unknown error" else "[Meta] $errorCode: $errorMessage")
}
