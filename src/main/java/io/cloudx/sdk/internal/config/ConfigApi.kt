package io.cloudx.sdk.internal.config

import android.content.Context

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.httpclient.CXRequestType
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.httpclient.CloudXResilientDns
import io.cloudx.sdk.internal.httpclient.DnsHealthProbe
import io.cloudx.sdk.internal.httpclient.InitDnsRescue
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.ResolverQuarantine
import io.cloudx.sdk.internal.httpclient.ResolverVerdict
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.isSuspect
import io.cloudx.sdk.internal.httpclient.markInternal
import io.cloudx.sdk.internal.httpclient.standardCloudXNoContentHandler
import io.cloudx.sdk.internal.httpclient.warrantsHedge
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.httpclient.withPayloadVersionV3
import io.cloudx.sdk.internal.testing.CXDebugConfig
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.withIOContext

import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * API-клиент для взаимодействия с конечной точкой конфигурации.
 *
 * Если фабрика выдаёт rescue-клиент (cache-bypass DNS):
 * 1. **Hedge:** regular-запрос идёт параллельно с пробой системного резолвера;
 *    при подозрительном вердикте пробы тот же запрос уходит через rescue-клиент,
 *    первый успех выигрывает. Победа hedge включает quarantine резолвера.
 * 2. **Retry-fallback:** если regular-запрос упал на транспорте, а hedge не
 *    запускался, выполняется один повтор через rescue-клиент.
 * 3. **Resolver quarantine:** пока quarantine активен, конфигурация сразу
 *    загружается через rescue-клиент, а фоновая проба снимает quarantine,
 *    когда резолвер снова здоров.
 */
internal class ConfigApi(
    context: Context,
    private val httpClient: OkHttpClient = CloudXHttpClient.pingingGzipInstance(context),
    private val rescueClientFactory: (OkHttpClient) -> OkHttpClient? =
        { InitDnsRescue.rescueClientFor(it) },
    private val probe: DnsHealthProbe = DnsHealthProbe(),
    quarantineOverride: ResolverQuarantine? = null,
    private val maintenanceScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {

    private val logger = CXLogger.forComponent("ConfigApi")

    // The application context is kept because the lazy quarantine may be created long after
    // construction.
    private val appContext = context.applicationContext
    // Lazy so that the quarantine is only created when a rescue client exists; the null-client
    // branch in fetchConfig never touches it.
    private val quarantine by lazy { quarantineOverride ?: ResolverQuarantine.create(appContext) }

    /**
     * Одноразовый сетевой вызов конфигурации, не выбрасывающий исключения:
     * каждый сбой транзита, не-2xx ответ и исключение декодирования
     * приводит к типизированному [CXResult.Failure].
     *
     * `timeoutMs` is set per call.
     */
    private suspend fun executeConfigRequest(
        client: OkHttpClient,
        request: Request,
        timeoutMs: Long,
    ): CXResult<Config> {
        val noContentHandler = standardCloudXNoContentHandler()
        return withIOContext {
            try {
                val response = client.executeWithRetry(
                    request = request,
                    retry = RetryStrategy.None,
                    timeoutMs = timeoutMs,
                )

                // Body is read inside use so the response is always closed; a missing body becomes
                // an empty string.
                response.use { r ->
                    val body = r.body?.string().orEmpty()

                    when {
                        r.code == 200 -> {
                            when (val parsed = jsonToConfig(body)) {
                                is CXResult.Success -> CXResult.Success(parsed.value.copy(rawJson = body))
                                is CXResult.Failure -> parsed
                            }
                        }
                        r.code == 204 -> {
                            noContentHandler(r, body)
                        }
                        // Checked before the 400..499 range, which would otherwise swallow 429.
                        r.code == 429 -> {
                            CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        }
                        r.code in 400..499 -> {
                            CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${r.code}: $body")
                        }
                        r.code in 500..599 -> {
                            CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${r.code}: $body")
                        }
                        else -> {
                            CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${r.code}: $body")
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the losing side of the race cancels it instead of
                // turning into an INTERNAL_ERROR result.
                throw e
            } catch (e: InterruptedIOException) {
                // Must stay before the IOException catch: InterruptedIOException is a subclass, so
                // reordering would report timeouts as NETWORK_ERROR.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }

    /**
     * Fetches a config while a resolver quarantine is active: the system
     * resolver is bypassed outright and resolution goes through the
     * cache-bypass rescue client, with a parallel cheap probe that lifts
     * the quarantine the moment DNS is healthy again.
     */
    private suspend fun fetchQuarantined(
        request: Request,
        rescueClient: OkHttpClient,
    ): CXResult<Config> {
        logger.i("Resolver quarantined for this boot; fetching config via cache-bypass DNS")

        // Background probe: lifts the quarantine once the system resolver is healthy again,
        // independent of this fetch's own outcome.
        maintenanceScope.launch {
            val verdict = probe.probe(request.url.host)
            if (verdict == ResolverVerdict.HEALTHY) {
                logger.i("System resolver healed; lifting resolver quarantine")
                quarantine.clear()
            }
        }

        // Roles are swapped here: the rescue client gets the longer 15 s budget and the regular
        // client the 8 s fallback.
        val rescueResult = executeConfigRequest(rescueClient, request, timeoutMs = 15_000L)
        if (!rescueResult.isTransportFailure()) {
            return rescueResult
        }

        // Rescue transport failed: try the regular client; a win there lifts the quarantine.
        val regularResult = executeConfigRequest(httpClient, request, timeoutMs = 8_000L)
        // Only a success lifts the quarantine; a failed regular fetch leaves it active.
        if (regularResult is CXResult.Success) {
            logger.i("Regular client succeeded while quarantined; lifting resolver quarantine")
            quarantine.clear()
        }
        return regularResult
    }

    /**
     * Races the regular request against a cache-bypass hedge that only starts
     * when the resolver probe looks suspect; the first success wins. A hedge win
     * quarantines the system resolver. If neither side succeeds and the regular
     * request failed on transport without a hedge, retries once through the
     * rescue client.
     */
    private suspend fun fetchWithHedge(
        request: Request,
        rescueClient: OkHttpClient,
    ): CXResult<Config> = coroutineScope {
        // Written by the rescue coroutine and read only after both requests are awaited; stays
        // null if the probe was cancelled before finishing.
        var probeVerdict: ResolverVerdict? = null
        val regular: Deferred<CXResult<Config>> = async {
            executeConfigRequest(httpClient, request, timeoutMs = 15_000L)
        }
        val rescue: Deferred<CXResult<Config>?> = async {
            // Hedge through cache-bypass DNS only when the probe warrants it; otherwise null.
            val verdict = probe.probe(request.url.host)
            probeVerdict = verdict
            if (!verdict.warrantsHedge) return@async null
            logger.w("Resolver suspicion ($verdict); hedging init with cache-bypass DNS")
            executeConfigRequest(rescueClient, request, timeoutMs = 8_000L)
        }
        val pending = mutableListOf<Deferred<CXResult<Config>?>>(regular, rescue)
        while (pending.isNotEmpty()) {
            // onJoin yields whichever pending request finishes first; a null from the rescue side
            // means the probe did not warrant a hedge and is treated like a non-success.
            val done = select {
                pending.forEach { d -> d.onJoin { d } }
            }
            pending.remove(done)
            val result = done.await()
            if (result is CXResult.Success) {
                // Cancels the other request so coroutineScope can return without waiting for it.
                pending.forEach { it.cancel() }
                if (done === rescue) {
                    logger.w("Cache-bypass hedge won the init race; quarantining the system resolver for this boot")
                    quarantine.activate()
                }
                return@coroutineScope result
            }
            // A transport failure of the regular request keeps the hedge running.
            if (done === regular && result is CXResult.Failure && !result.isTransportFailure()) {
                // Non-transport failure is definitive (non-200 answer): skip rescue.
                pending.forEach { it.cancel() }
                return@coroutineScope result
            }
        }
        // Neither side succeeded.
        val regularResult = regular.await()
        val rescueResult = rescue.await()
        // A hedge that ran and also failed ends the call with the regular failure; the one-shot
        // retry-fallback only runs when no hedge was sent.
        if (rescueResult != null) return@coroutineScope regularResult
        if (regularResult.isTransportFailure()) {
            // Retry-fallback; skipped for a sinkhole verdict while the sinkhole rescue is enabled.
            if (probeVerdict == ResolverVerdict.SUSPECT_SINKHOLE && CloudXResilientDns.sinkholeRescueEnabled()) {
                return@coroutineScope regularResult
            }
            // The cast holds because isTransportFailure is true only for a Failure.
            val failureCode = (regularResult as CXResult.Failure).error.code
            logger.w("Init config fetch failed ($failureCode); retrying once with cache-bypass DNS")
            val retryResult = executeConfigRequest(rescueClient, request, timeoutMs = 8_000L)
            if (retryResult is CXResult.Success) {
                // Quarantine needs both a rescue success and a suspect probe verdict; a rescue win
                // alone is not evidence against the resolver.
                if (probeVerdict?.isSuspect == true) {
                    logger.w("Cache-bypass rescue succeeded after $probeVerdict; quarantining the system resolver for this boot")
                    quarantine.activate()
                } else {
                    // No resolver suspicion: don't quarantine.
                    logger.i("Cache-bypass rescue succeeded without resolver suspicion (${probeVerdict}); not quarantining")
                }
                return@coroutineScope retryResult
            }
            // A failed retry's result replaces the regular failure as the returned error.
            return@coroutineScope retryResult
        }
        return@coroutineScope regularResult
    }

    private fun CXResult<Config>.isTransportFailure(): Boolean {
        val failure = this as? CXResult.Failure ?: return false
        // Only timeouts and network errors caused by an IOException count as transport failures.
        // NETWORK_ERROR built from an unexpected HTTP code has no cause, so it is definitive and
        // never triggers a rescue.
        return (failure.error?.code == CloudXErrorCode.NETWORK_TIMEOUT ||
            failure.error?.code == CloudXErrorCode.NETWORK_ERROR) && failure.error?.cause is IOException
    }

    /**
     * Загружает данные конфигурации с сервера.
     *
     * @param appKey API-ключ приложения
     * @param configRequest объект запроса, содержащий данные о приложении и устройстве
     * @param url URL конечной точки конфигурации
     * @return [CXResult] объект [Config], завернутый в CXResult
     * Ошибки захватываются как типы CXResult.Failure.
     */
    suspend fun fetchConfig(
        appKey: String,
        configRequest: ConfigRequest,
        url: String = baseUrl
    ): CXResult<Config> {
        val request = Request.Builder()
            .url(url)
            .withPayloadVersionV3()
            .withBearerAuth(appKey)
            .markInternal()
            .tag(CXRequestType::class.java, CXRequestType.CONFIG)
            .post(configRequest.toJson().toRequestBody(JSON_MEDIA_TYPE))
            .build()

        // A null factory result disables hedge, retry-fallback and quarantine for this call.
        val rescueClient = rescueClientFactory(httpClient)

        return when {
            // No rescue client: plain request through the regular client.
            rescueClient == null -> executeConfigRequest(httpClient, request, timeoutMs = 15_000)
            // Resolver quarantined: go straight through cache-bypass DNS
            // while watching for recovery.
            quarantine.isActive -> fetchQuarantined(request, rescueClient)
            else -> fetchWithHedge(request, rescueClient)
        }
    }

    // Getter, so the debug server URL is re-read on every call.
    private val baseUrl get() = CXDebugConfig.initServer.url
}
