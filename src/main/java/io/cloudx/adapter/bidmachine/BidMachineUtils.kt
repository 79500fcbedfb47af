/*
 * Conversion helpers shared by the BidMachine adapter code. Each one maps a BidMachine or CloudX
 * value onto the other side's type, or reads a flag. Anything a helper does not recognise falls
 * back to null, false or a generic error code.
 */
package io.cloudx.adapter.bidmachine

import android.os.Bundle
import androidx.core.os.bundleOf
import io.bidmachine.AdsFormat
import io.bidmachine.banner.BannerSize
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdViewSize

private const val KEY_REWARD_ON_GRANT = "cloudx_reward_on_grant"

/**
 * A null result, a null creative id and a blank creative id all give null rather than an empty
 * Bundle.
 */
internal fun AuctionResult?.creativeExtras(): Bundle? =
    this?.creativeId
        ?.takeIf { it.isNotBlank() }
        ?.let { bundleOf("creative_id" to it) }

/**
 * Only a stored Boolean true counts; the string "true" or a missing key gives false.
 */
internal fun Map<String, Any?>.rewardOnGrant(): Boolean =
    this[KEY_REWARD_ON_GRANT] == true

internal fun Bundle.shouldAlwaysRewardUser(): Boolean =
    getBoolean("shouldAlwaysRewardUser", false)

/**
 * Any format other than these four returns null.
 */
internal fun CloudXAdFormat.toBidMachineFormat(): AdsFormat? = when (this) {
    CloudXAdFormat.BANNER -> AdsFormat.Banner_320x50
    CloudXAdFormat.MREC -> AdsFormat.Banner_300x250
    CloudXAdFormat.INTERSTITIAL -> AdsFormat.Interstitial
    CloudXAdFormat.REWARDED -> AdsFormat.Rewarded
    else -> null
}

/**
 * Width and height must both equal a known size exactly; any other size returns null.
 */
internal fun CloudXAdViewSize.toBidMachineSize(): BannerSize? = when {
    w == CloudXAdViewSize.standard.w && h == CloudXAdViewSize.standard.h -> BannerSize.Size_320x50
    w == CloudXAdViewSize.MREC.w && h == CloudXAdViewSize.MREC.h -> BannerSize.Size_300x250
    else -> null
}

internal fun BMError.toCloudXError(): CloudXError {
    // Codes 109 and 200 both map to ADAPTER_SERVER_ERROR; an unlisted code such as 101 falls
    // through to ADAPTER_INTERNAL_ERROR. The message keeps the raw code, e.g. "[BidMachine] 103:
    // …".
    val code = when (this.code) {
        109 -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        100 -> CloudXErrorCode.ADAPTER_NO_CONNECTION
        102 -> CloudXErrorCode.ADAPTER_TIMEOUT
        103 -> CloudXErrorCode.ADAPTER_NO_FILL
        107 -> CloudXErrorCode.ADAPTER_AD_EXPIRED
        200 -> CloudXErrorCode.ADAPTER_SERVER_ERROR
        110 -> CloudXErrorCode.ADAPTER_BAD_REQUEST
        else -> CloudXErrorCode.ADAPTER_INTERNAL_ERROR
    }
    return code.toCloudXError("[BidMachine] ${this.code}: ${this.message}")
}

/**
 * The BidMachine code plays no part in choosing the CloudX code; it survives only in the message.
 */
internal fun BMError.toDisplayError(): CloudXError {
    return CloudXErrorCode.ADAPTER_DISPLAY_FAILED.toCloudXError(
        "[BidMachine] ${this.code}: ${this.message}"
    )
}
