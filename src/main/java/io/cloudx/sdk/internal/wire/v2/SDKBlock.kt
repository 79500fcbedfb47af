/*
 * Builds the identity block that backend requests carry, plus the privacy block of the config
 * request. SDKBlockProvider.create reads app and device info from per-context providers, adds the
 * user agent, WebView version and carrier, and assembles an SDKBlock. SDKBlock.toJson fixes os to
 * "android" and writes optional fields only when they are present. PrivacyBlock writes every key
 * it has and lets org.json drop the null ones.
 */
package io.cloudx.sdk.internal.wire.v2

import android.content.Context
import io.cloudx.sdk.internal.appinfo.AppInfoProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.deviceinfo.MobileCarrierProvider
import io.cloudx.sdk.internal.httpclient.UserAgentProvider
import io.cloudx.sdk.internal.httpclient.WebViewInfoProvider
import org.json.JSONObject

/** Who is asking: the SDK, the app and the device, as every request to the backend tells it. */
internal data class SDKBlock(
    val sdkVersion: String,
    val pluginVersion: String?,
    val bundle: String,
    val appVersion: String?,
    val osVersion: String,
    val apiLevel: Int,
    val make: String,
    val model: String,
    val deviceType: String,
    val userAgent: String,
    val webViewVersion: String?,
    val carrier: String?,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("sdkVersion", sdkVersion)
        put("os", "android")
        // Optional fields are written through let, so a missing value leaves no key.
        pluginVersion?.let { put("pluginVersion", it) }
        put("bundle", bundle)
        appVersion?.let { put("appVersion", it) }
        put("osVersion", osVersion)
        put("apiLevel", apiLevel)
        put("make", make)
        put("model", model)
        put("deviceType", deviceType)
        put("userAgent", userAgent)
        webViewVersion?.let { put("webViewVersion", it) }
        carrier?.let { put("carrier", it) }
    }
}

internal class SDKBlockProvider(
    context: Context,
    private val sdkVersion: String,
    private val pluginVersion: String?,
) {
    /**
     * Keeps the application context when there is one, and otherwise the given context.
     */
    private val appContext = context.applicationContext ?: context

    /**
     * Each call queries the providers again; this class caches nothing between calls.
     */
    suspend fun create(): SDKBlock {
        val app = AppInfoProvider.instance(appContext).getAppInfo()
        val device = DeviceInfoProvider.instance(appContext).getDeviceInfo()
        // deviceType is "tablet" when the device info reports a tablet, otherwise "phone".
        return SDKBlock(
            sdkVersion = sdkVersion,
            pluginVersion = pluginVersion,
            bundle = app.packageName,
            appVersion = app.appVersion,
            osVersion = device.osVersion,
            apiLevel = device.apiLevel,
            make = device.manufacturer,
            model = device.model,
            deviceType = if (device.isTablet) "tablet" else "phone",
            userAgent = UserAgentProvider.instance(appContext).userAgentOrFallback(),
            webViewVersion = WebViewInfoProvider.instance(appContext).versionOrNull(),
            carrier = MobileCarrierProvider.instance(appContext).carrierName,
        )
    }
}

/** Identifiers and consent strings sent with the config request; null fields are left out. */
internal data class PrivacyBlock(
    val advertisingId: String?,
    val appSetId: String?,
    val androidId: String?,
    val installId: String?,
    val lat: Boolean,
    val coppa: Boolean,
    val gdpr: Boolean?,
    val gdprConsent: String?,
    val usPrivacy: String?,
    val gpp: String?,
    val gppSid: String?,
) {
    /**
     * Every key goes through put; org.json removes those with null values, so lat and coppa are
     * always present and gdpr appears only when known.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("advertisingId", advertisingId)
        put("appSetId", appSetId)
        put("androidId", androidId)
        put("installId", installId)
        put("lat", lat)
        put("coppa", coppa)
        put("gdpr", gdpr)
        put("gdprConsent", gdprConsent)
        put("usPrivacy", usPrivacy)
        put("gpp", gpp)
        put("gppSid", gppSid)
    }
}
