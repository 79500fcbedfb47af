package io.cloudx.sdk.internal.httpclient

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import java.util.concurrent.TimeUnit
import okhttp3.EventListener
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** What a request to the backend is for; set as its tag. */
internal enum class CXRequestType {
    CONFIG,
}

internal val JSON_MEDIA_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

/** Whether the call dialed a new connection (true) or reused a pooled one (false); null until known. */
internal class CXConnectionState {
    @Volatile
    var newConnection: Boolean? = null
}

/** Where the WebView user agent is kept between launches. */
internal interface UserAgentStore {
    fun read(): String?
    fun write(userAgent: String)
}

internal fun Request.Builder.withPayloadVersionV3(): Request.Builder = header("X-CloudX-Payload-Version", "3")

internal fun Request.Builder.withBearerAuth(appKey: String): Request.Builder = header("Authorization", "Bearer $appKey")

/** Marks a request as the SDK's own, as opposed to one it makes for a creative. */
internal fun Request.Builder.markInternal(): Request.Builder = header("X-CloudX-Internal", "1")

/** A copy of the request with a new [CXConnectionState], so each attempt records its own connection. */
internal fun Request.withFreshConnectionState(): Request =
    newBuilder().tag(CXConnectionState::class.java, CXConnectionState()).build()

/** The backend answers 204 when traffic control has turned the SDK off for this app. */
internal fun standardCloudXNoContentHandler(): (Response, String) -> CXResult<Nothing> = { _, _ ->
    CloudXErrorCode.SDK_DISABLED.toFailure("SDK disabled by server via traffic control (0%). No ads this session.")
}

internal object CloudXHttpClient {
    private val logger = CXLogger.forComponent("CloudXHttpClient")

    @Volatile
    private var client: OkHttpClient? = null

    /**
     * The SDK's shared client: gzip and HTTP/2 pings on, the SDK's user agent on every request, the
     * tunnel-reminder bypass for dev tunnels, and each call's connection state recorded.
     */
    fun pingingGzipInstance(context: Context): OkHttpClient = client ?: synchronized(this) {
        client ?: build(context.applicationContext ?: context).also { client = it }
    }

    private fun build(context: Context): OkHttpClient {
        val userAgent = UserAgentProvider.instance(context)
        return OkHttpClient.Builder()
            .pingInterval(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent.userAgentOrFallback()).build())
            }
            .addInterceptor(TunnelBypassInterceptor())
            .eventListenerFactory(ConnectionStateEventListener.factory(EventListener.Factory { EventListener.NONE }))
            .build()
    }

    /** Opens a connection to the config host ahead of init, so the first request finds it pooled. */
    fun prewarmUnifiedHost(context: Context) {
        val url = CXDebugConfig.initServer.url
        if (url.isBlank()) return
        runCatching {
            pingingGzipInstance(context).newCall(Request.Builder().url(url).head().markInternal().build()).execute().close()
        }.onFailure { logger.d("Prewarm of $url failed: ${it.message}") }
    }
}
