/*
 * Gathers a bid request's signals and sends the request to the auction. BidSignalsProvider merges
 * the advertising id, device info, consent strings and publisher targeting into one JSON object.
 * createBidApi posts a request over OkHttp, using the request's own appKey as bearer auth. It
 * turns the HTTP answer into a CXResult holding an Auction or null, and passes any configRevision
 * it finds to the AuctionConfigSignalSink.
 */
package io.cloudx.sdk.internal.bid

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.PublisherTargeting
import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.ConfigStore
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Told of what an auction answer says about the config, such as a newer config revision. */
internal fun interface AuctionConfigSignalSink {
    fun onConfigRevision(revision: Long)

    companion object {
        // A sink that ignores revisions, for callers that do not follow config updates.
        val none = AuctionConfigSignalSink { }
    }
}

/** The device, app and consent signals that every bid request carries. */
internal class BidSignalsProvider(context: Context) {
    /**
     * Holds the application context rather than the caller's, and falls back to the given context
     * when that is null.
     */
    private val appContext = context.applicationContext ?: context
    private val privacy = PrivacyService(appContext)

    suspend fun collect(): JSONObject {
        val adId = AdvertisingIdProvider.instance(appContext).getAdvertisingId()
        val device = DeviceInfoProvider.instance(appContext).getDeviceInfo()
        return JSONObject()
            .put("ifa", adId.advertisingId)
            .put("lmt", adId.isLimitAdTrackingEnabled)
            .put("os", "android").put("osv", device.osVersion).put("model", device.model)
            .put("bundle", appContext.packageName)
            .put("gdpr", privacy.gdprApplies()).put("tcString", privacy.tcString())
            .put("usPrivacy", privacy.resolveUsPrivacyString())
            .put("hashedUserId", PublisherTargeting.hashedUserId)
            .put("appKeyValues", JSONObject(PublisherTargeting.appKeyValues.toMap()))
            .put("userKeyValues", JSONObject(PublisherTargeting.userKeyValues.toMap()))
    }
}

/** Tops up the networks' bid tokens before a bid request goes out. */
internal fun interface BidTokenRefiller {
    suspend fun refill(request: JSONObject)
}

/** Sends one bid request; a success without bids is null (no fill). */
internal fun interface BidApi {
    suspend fun invoke(request: JSONObject): CXResult<Auction?>
}

/** The bid API of [adUnit]: posts to the config's auction endpoint with the app key. */
internal fun createBidApi(
    context: Context,
    configStore: ConfigStore,
    adUnit: Config.AdUnit,
    eventTelemetryTracker: EventTelemetryTracker,
    configSignalSink: AuctionConfigSignalSink,
    client: OkHttpClient = CloudXHttpClient.pingingGzipInstance(context),
): BidApi = BidApi { request ->
    val url = configStore.current.config.auctionEndpointUrl
        ?: return@BidApi CloudXErrorCode.INTERNAL_ERROR.toFailure("No auction endpoint in the config")
    // The app key is read from the request JSON itself and then also sent as the bearer token.
    val appKey = request.optString("appKey")
    try {
        withIOContext {
            val call = Request.Builder().url(url).withBearerAuth(appKey)
                .post(request.toString().toRequestBody(JSON))
                .build()
            // execute() blocks, which is why the call runs inside withIOContext; use closes the
            // response. The body is read before any branching, even for an error status.
            client.newCall(call).execute().use { response ->
                val body = response.body?.string().orEmpty()
                when {
                    // HTTP 204 counts as no fill: it is a success with null, not a failure.
                    response.code == 204 -> null.toSuccess()
                    !response.isSuccessful -> {
                        eventTelemetryTracker.trackError("Auction for ${adUnit.id} failed: HTTP ${response.code}")
                        // For example, a 503 becomes NETWORK_SERVER_ERROR and a 404 becomes
                        // NETWORK_CLIENT_ERROR; any code of 500 or above counts as a server error.
                        val code = if (response.code >= 500) CloudXErrorCode.NETWORK_SERVER_ERROR else CloudXErrorCode.NETWORK_CLIENT_ERROR
                        code.toFailure("HTTP ${response.code}")
                    }
                    else -> {
                        val json = JSONObject(body)
                        // The revision goes to the sink before the bids are parsed, so it still
                        // arrives if parsing the bids then throws.
                        if (json.has("configRevision")) configSignalSink.onConfigRevision(json.getLong("configRevision"))
                        // An answer whose bids are all missing or all dropped by the parser
                        // becomes null, the same no-fill result as a 204.
                        jsonToBidResponse(body).takeIf { it.bids.isNotEmpty() }.toSuccess()
                    }
                }
            }
        }
    } catch (e: IOException) {
        // Connection, timeout and read failures end here; only IOException and JSONException are
        // turned into failures, and any other exception leaves invoke.
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    } catch (e: org.json.JSONException) {
        // A 2xx body that is not valid JSON, or that lacks a required key such as the auction id,
        // ends up here.
        CloudXErrorCode.INTERNAL_ERROR.toFailure("Malformed auction answer: ${e.message}", e)
    }
}

/**
 * The content type of every bid request body.
 */
private val JSON = "application/json".toMediaType()
