package io.cloudx.adapter.mintegral

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import androidx.annotation.Keep
import androidx.core.os.bundleOf
import com.mbridge.msdk.MBridgeSDK
import com.mbridge.msdk.out.MBridgeSDKFactory
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterFactory
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.toCloudXError
import java.net.HttpURLConnection
import java.net.URL

/** Banner and MREC adapters; the bid's markup is the Mintegral bid token. */
@Keep
object AdViewFactory : CloudXAdapterFactory<CloudXAdViewAdapterParams, CloudXAdViewAdapter> {
    override fun create(params: CloudXAdViewAdapterParams): CloudXAdViewAdapter = MintegralAdViewAdapter(
        params.context, params.serverExtras, params.adm, params.adViewSize, params.listener, params.logger,
    )
}

@Keep
object NativeFactory :
    CloudXAdapterFactory<CloudXAdapterParams<CloudXNativeAdAdapterListener>, CloudXNativeAdAdapter> {
    override fun create(params: CloudXAdapterParams<CloudXNativeAdAdapterListener>): CloudXNativeAdAdapter =
        MintegralNativeAdapter(
            params.context, params.serverExtras, params.localExtras, params.adm, params.listener, params.logger,
        )
}

/** Init data: the Mintegral app. */
internal fun getMintegralAppId(extras: Bundle): String? = extras.getString("appId")

internal fun getMintegralAppKey(extras: Bundle): String? = extras.getString("appKey")

/** Bid extras: the Mintegral placement and ad unit of the bid. */
internal fun getMintegralPlacementId(extras: Bundle): String? = extras.getString("placementId")

internal fun getMintegralAdUnitId(extras: Bundle): String? = extras.getString("adUnitId")

/** True once Mintegral's SDK reports its init complete, whoever started it. */
internal fun mbridgeStatusCompleted(sdk: MBridgeSDK = MBridgeSDKFactory.getMBridgeSDK()): Boolean =
    sdk.status == MBridgeSDK.Status.COMPLETED

internal fun isMintegralSdkInitialized(): Boolean = Initializer.initialized.get()

/** A bundle holding creative_id only for a non-blank value. */
internal fun mintegralCreativeIdExtras(creativeId: String?): Bundle? =
    creativeId?.takeIf { it.isNotBlank() }?.let { bundleOf("creative_id" to it) }

/** Mintegral reports load failures as text only; the text decides the code. */
internal fun String?.toMintegralError(): CloudXError {
    val text = this.orEmpty().lowercase()
    val code = when {
        "no fill" in text || "no ads" in text -> CloudXErrorCode.ADAPTER_NO_FILL
        "timeout" in text -> CloudXErrorCode.ADAPTER_TIMEOUT
        "network" in text -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return code.toCloudXError("[Mintegral] ${this ?: "unknown error"}")
}

/** Whether another mediator has started Mintegral's SDK, so that CloudX should not init it again. */
internal interface MintegralForeignInitProbe {
    /** True while an init that CloudX did not start is running; null when it can't tell. */
    fun isInitInFlight(sdk: MBridgeSDK): Boolean?

    fun isSdkInited(sdk: MBridgeSDK): Boolean?
}

/** Reads the SDK's own status; CloudX asks before starting its init, so a running init is foreign. */
internal class DefaultMintegralForeignInitProbe : MintegralForeignInitProbe {
    override fun isInitInFlight(sdk: MBridgeSDK): Boolean? = sdk.status == MBridgeSDK.Status.INITIALIZING

    override fun isSdkInited(sdk: MBridgeSDK): Boolean? = sdk.status == MBridgeSDK.Status.COMPLETED
}

/** Fetches a native ad's icon; null when the server has none to give. */
internal object NativeIconLoader {
    fun load(url: URL, timeoutMs: Int): Bitmap? {
        val connection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        return try {
            if (connection.responseCode !in 200..299) null else connection.inputStream.use(BitmapFactory::decodeStream)
        } finally {
            connection.disconnect()
        }
    }
}
