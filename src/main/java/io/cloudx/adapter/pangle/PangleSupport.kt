package io.cloudx.adapter.pangle

import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.annotation.Keep
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import org.json.JSONArray
import org.json.JSONObject

internal const val TAG_LOG_PREFIX = "[Pangle]"

/** The icon loader is the one the Mintegral adapter uses. */
internal typealias NativeIconLoader = io.cloudx.adapter.mintegral.NativeIconLoader

/** Native adapters; the bid's markup is the Pangle ad markup. */
@Keep
object NativeFactory :
    CloudXAdapterFactory<CloudXAdapterParams<CloudXNativeAdAdapterListener>, CloudXNativeAdAdapter> {
    override fun create(params: CloudXAdapterParams<CloudXNativeAdAdapterListener>): CloudXNativeAdAdapter =
        PangleNativeAdapter(
            params.context, params.adUnitId, params.serverExtras, params.localExtras, params.adm,
            params.listener, params.logger,
        )
}

/**
 * A loaded Pangle native ad with its assets, for the app or the SDK to render; [interactionListener]
 * is what Pangle is to report its impression and clicks to. [isCurrentAd] is false once the adapter
 * has loaded a newer ad or was destroyed.
 */
class PangleCloudXNativeAd(
    val nativeAdRef: PAGNativeAd,
    val panNativeAdData: PAGNativeAdData,
    iconDrawable: Drawable?,
    val interactionListener: PAGNativeAdInteractionListener,
    private val logger: CloudXLogger,
    val isCurrentAd: () -> Boolean,
) : CloudXNativeAd {

    @Volatile
    var iconDrawable: Drawable? = iconDrawable
        private set

    fun clearIcon() {
        iconDrawable = null
    }
}

/** Hands Pangle's impression, click and dismissal of the ad to the adapter's current listener. */
class PangleInteractionListener(
    private val adUnitId: String,
    private val logger: CloudXLogger,
    private val listenerProvider: () -> CloudXNativeAdAdapterListener?,
    private val tagLogPrefix: String,
    private val placementId: String,
) : PAGNativeAdInteractionListener {
    override fun onAdShowed() {
        logger.d("$tagLogPrefix Native ad impression for placement: $placementId (adUnit: $adUnitId)")
        listenerProvider()?.onAdImpression()
    }

    override fun onAdClicked() {
        logger.d("$tagLogPrefix Native ad clicked for placement: $placementId (adUnit: $adUnitId)")
        listenerProvider()?.onAdClicked()
    }

    override fun onAdDismissed() {
        logger.d("$tagLogPrefix Native ad dismissed for placement: $placementId (adUnit: $adUnitId)")
        listenerProvider()?.onAdClosed()
    }
}

/** Bid extras: the Pangle placement of the bid. */
internal fun getPanglePlacementId(extras: Bundle): String? = extras.getString("placementId")

internal fun toPangleCloudXError(code: Int, message: String?): CloudXError {
    val errorCode = if (code == PANGLE_NO_FILL) CloudXErrorCode.ADAPTER_NO_FILL else CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    return errorCode.toCloudXError("$TAG_LOG_PREFIX $code: $message")
}

private const val PANGLE_NO_FILL = 20001

/** Tells Pangle which mediation its requests come through. */
internal fun pangleMediationUserData(): String =
    JSONArray().put(JSONObject().put("name", "mediation").put("value", "CloudX")).toString()
