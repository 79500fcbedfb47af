/*
 * Posts one JSON object to a URL the caller gives, with exponential retry, and reports the outcome
 * as a CXResult. A 2xx status gives success, any other status gives NETWORK_ERROR naming the HTTP
 * code, and an IOException gives NETWORK_ERROR carrying the exception.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Posts a batch of metrics to the config's metrics endpoint. */
internal class MetricsTelemetryApi(private val client: OkHttpClient) {
    /**
     * The class holds no endpoint and no queue, so nothing is kept for a retry after the call
     * returns a failure.
     */
    suspend fun post(url: String, body: JSONObject): CXResult<Unit> = try {
        val request = Request.Builder().url(url).post(body.toString().toRequestBody(JSON_MEDIA_TYPE)).build()
        client.executeWithRetry(request, RetryStrategy.Exponential(maxRetries = 2)).use { response ->
            if (response.isSuccessful) Unit.toSuccess()
            else CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${response.code}")
        }
    } catch (e: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    }
}
