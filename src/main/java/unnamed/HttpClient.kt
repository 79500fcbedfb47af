/*
 * Sends HTTP requests through HttpURLConnection, retries failed attempts, and turns responses into
 * parsed values or typed exceptions. The path is send, then retryOnce, which calls execute for
 * each attempt. execute logs the request with secrets masked, gets a connection from
 * openConnection (which also writes the body), and hands the connection to parseResponse.
 * parseResponse reads the body on 2xx, or builds a ServerErrorException or ClientErrorException
 * from the error body. defaultHeaders is volatile and is read fresh on each request, so replacing
 * it takes effect on the next attempt.
 */
package unnamed

import co.gartelor.internal.ClientErrorException
import co.gartelor.internal.HttpException
import co.gartelor.internal.ResponseException
import co.gartelor.internal.ServerErrorException
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.error
import co.gartelor.sdk.api.verbose
import co.gartelor.sdk.api.warning
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlin.random.Random

/** Receives a reader of the answer's headers. */
typealias GetHeadersBlock = ((String) -> String?) -> Unit

internal class HttpClient(
    @Volatile var defaultHeaders: Map<String, String>,
    private val logger: GartelorLogger,
    private val baseUrl: String = "",
) {
    /** Executor backed by the IO dispatcher. */
    private val executor = Dispatchers.IO.asExecutor()
    /**
     * Every request made through here is retried with retryOnTimeout set to true, so socket
     * timeouts are retried along with connect and unknown-host failures.
     */
    suspend fun send(
        baseUrl: String,
        path: String,
        method: HttpMethod,
        body: String? = null,
        emptyBody: (() -> Any?)? = null,
        parse: (String) -> Any?,
    ): Any? = retryOnce(path, retryOnTimeout = true) {
        execute(baseUrl, path, method, body, parse = parse, emptyBody = emptyBody)
    }

    /** POSTs a batch of tracking events; any 2xx answer, blank or not, counts as sent. */
    suspend fun sendEvents(body: String) {
        // Both lambdas return Unit, so a blank 2xx body and a non-blank one give the same result.
        // The client's own baseUrl is used here, not one supplied by the caller.
        send(baseUrl, "/link-account/user-events", HttpMethod.POST, body, emptyBody = {}) {}
    }

    /**
     * Performs a single HTTP request and parses its response. The connection is always
     * disconnected afterwards.
     */
    @Suppress("CognitiveComplexMethod", "NestedBlockDepth")
    private suspend fun execute(
        baseUrl: String,
        path: String,
        method: HttpMethod,
        body: String?,
        headers: Map<String, String> = emptyMap(),
        readTimeout: Int = 30_000,
        onReceivedHeaders: GetHeadersBlock = {},
        emptyBody: (() -> Any?)? = null,
        parse: (String) -> Any?,
    ): Any? {
        // Logging happens before the connection is opened, so every attempt under retryOnce logs
        // its own request lines.
        debug(logger, "Gartelor.Network", "→ ${method.name} $path")
        (defaultHeaders + headers).forEach { (key, value) ->
            val displayValue = if (key in SENSITIVE_HEADERS) "***" else value
            // The key lookup is an exact, case-sensitive set match, so a header such as "x-gaid"
            // is logged unmasked.
            verbose(logger, "Gartelor.Network", "→ Header: $key: $displayValue")
        }
        // Only the logged copy is masked; the original body is what gets sent. For example,
        // {"token":"abc"} is logged as {"token":"***"}, and gaid=123&x=1 as gaid=***&x=1.
        val bodyDisplay = body?.replace(TOKEN_BODY_PATTERN) { """"${it.groupValues[1]}":"***"""" }
            ?.replace(TOKEN_QUERY_PATTERN) { "${it.groupValues[1]}=***" }
        if (body != null) verbose(logger, "Gartelor.Network", "→ Body: $bodyDisplay")

        var connection: HttpURLConnection? = null
        return try {
            // Opening the connection and writing the body happen here, before the coroutine
            // suspends. Connect and DNS failures therefore surface from this call and are caught
            // by the IOException branch below.
            val openedConnection = openConnection(baseUrl, path, method, body, headers, readTimeout)
            connection = openedConnection
            suspendCancellableCoroutine { continuation ->
                // Tears the connection down if the calling coroutine is cancelled.
                continuation.invokeOnCancellation { closeConnection(openedConnection) }
                // Any exception thrown while reading or parsing is captured and handed to the
                // continuation, so it reaches the caller of execute as a normal throw.
                val outcome = runCatching {
                    parseResponse(openedConnection, path, onReceivedHeaders, emptyBody, parse)
                }
                continuation.resumeWith(outcome)
            }
        } catch (error: ResponseException) {
            throw error
        } catch (error: IOException) {
            // The error is only logged here; it is rethrown unchanged so retryOnce can classify
            // it.
            debug(logger, "Gartelor.Network", "Network error: ${error.message}")
            throw error
        } finally {
            // connection stays null when openConnection throws. closeConnection may also run from
            // the cancellation handler, and a failure on either call is only logged.
            connection?.let { closeConnection(it) }
        }
    }

    private fun parseResponse(
        connection: HttpURLConnection,
        path: String,
        onReceivedHeaders: GetHeadersBlock = {},
        emptyBody: (() -> Any?)? = null,
        parse: (String) -> Any?,
    ): Any? {
        val responseCode = connection.responseCode
        // A 304 becomes an IllegalStateException, which retryOnce does not count as retryable, so
        // it fails on the first attempt.
        if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            debug(logger, "Gartelor.Network", "← [$responseCode] Not Modified")
            throw IllegalStateException("Unexpected 304 response")
        }
        if (responseCode in HttpURLConnection.HTTP_OK..299) {
            val responseBody = connection.inputStream.bufferedReader().use { it.readText() }
            debug(logger, "Gartelor.Network",
                "← [$responseCode] Body: ${
                    responseBody.replace(TOKEN_BODY_PATTERN) { """"${it.groupValues[1]}":"***"""" } 
                        .replace(TOKEN_QUERY_PATTERN) { "${it.groupValues[1]}=***" }
                }"
            )
            // Headers are passed to the callback before the blank-body check, so they are
            // delivered even when the body is blank.
            onReceivedHeaders(connection::getHeaderField)
            if (responseBody.isBlank()) {
                // A body of only whitespace counts as empty. Without an emptyBody fallback, it is
                // reported as a ResponseException carrying the status code and path.
                return if (emptyBody != null) emptyBody() else throw ResponseException(
                    responseCode,
                    path,
                    IllegalStateException("Empty response body"),
                )
            }
            // A parse failure is logged and wrapped together with the status code and path, so
            // callers see a ResponseException rather than the parser's own error type.
            return runCatching { parse(responseBody) }.getOrElse { error->
                error(logger, "Gartelor.Network", "Failed to parse [$responseCode] response for $path: ${error.message}")
                throw ResponseException(
                    responseCode,
                    path,
                    error,
                )
            }
        }
        // Only the delta-seconds form is kept: "Retry-After: 120" gives 120, while a date value
        // gives null.
        val retryAfter = connection.getHeaderField("Retry-After")?.toIntOrNull()
        // errorStream can be null on error responses; the text then becomes an empty string, which
        // fails JSON decoding and leaves apiError null.
        val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        warning(logger, "Gartelor.Network",
            "← [$responseCode] Error: ${errorBody.replace(TOKEN_BODY_PATTERN) { """"${it.groupValues[1]}":"***"""" }
                .replace(TOKEN_QUERY_PATTERN) { "${it.groupValues[1]}=***" }}"
        )
        val apiError = runCatching { json.decodeFromString(LinkAccountErrorResponse.serializer(), errorBody) }.getOrNull()
        val errorMessage = apiError?.message
        val errorCode = apiError?.message.orEmpty()
        val errorDescription = errorBody
        throw when {
            // Status 429 and every 5xx status carry the Retry-After value. Any other non-2xx
            // status becomes a ClientErrorException whose message falls back to text such as
            // "Error: 404" when the body gives none.
            responseCode == 429 || responseCode in 500..599 -> ServerErrorException(
                responseCode,
                retryAfter,
                errorCode,
                errorDescription,
            )
            else -> ClientErrorException(
                responseCode,
                errorMessage ?: "Error: $responseCode",
                false,
                null,
                errorCode,
                errorDescription,
            )
        }
    }

    @Suppress("ThrowsCount")
    private fun openConnection(
        baseUrl: String,
        path: String,
        method: HttpMethod,
        body: String?,
        headers: Map<String, String>,
        readTimeout: Int,
    ): HttpURLConnection {
        // The URL is plain string concatenation, so baseUrl must not end with a slash when path
        // starts with one. A non-HTTP scheme is rejected with an IOException, which execute logs
        // as a network error.
        val connection = URL(baseUrl + path).openConnection() as? HttpURLConnection
            ?: throw IOException("Unsupported (non-HTTP) URL: $baseUrl$path")
        connection.requestMethod = when (method) {
            HttpMethod.GET -> "GET"
            HttpMethod.POST -> "POST"
            else -> method.name
        }
        connection.connectTimeout = 30_000
        connection.readTimeout = readTimeout
        (defaultHeaders + headers).forEach { (key, value) -> connection.setRequestProperty(key, value) }
        if (body != null) {
            connection.doOutput = true
            // Opening the output stream starts the request, so the method, timeouts and headers
            // must all be set before this line.
            connection.outputStream.bufferedWriter().use { it.write(body) }
        }
        return connection
    }

    /** Disconnects [connection], logging instead of throwing if the teardown fails. */
    private fun closeConnection(connection: HttpURLConnection) {
        connection.runCatching { disconnect() }.exceptionOrNull()?.let { error ->
            debug(logger, "Gartelor.Network", "Connection teardown failed: ${error.message}")
        }
    }

    /**
     * Runs [block] up to [MAX_RETRIES] times, retrying transient network failures with an
     * exponential, jittered backoff or the server's Retry-After delay.
     */
    private suspend fun <T> retryOnce(
        path: String,
        retryOnTimeout: Boolean,
        block: suspend (attempt: Int) -> T,
    ): T {
        var lastError: Exception? = null
        // With MAX_RETRIES at 5, block runs at most five times, and attempt numbers 0 to 4 are
        // passed to it.
        for (attempt in 0 until MAX_RETRIES) {
            try {
                return block(attempt)
            } catch (error: CancellationException) {
                // Cancellation is rethrown before the generic catch, so a cancelled coroutine is
                // never delayed or retried.
                throw error
            } catch (error: Exception) {
                val retryable = when (error) {
                    is HttpException -> error.retryable
                    is SocketTimeoutException, is ConnectException -> true
                    else -> error is UnknownHostException
                }
                // Non-retryable errors propagate at once. When retryOnTimeout is false, a
                // SocketTimeoutException also propagates at once.
                if (!retryable || !retryOnTimeout && error is SocketTimeoutException) throw error
                if (attempt >= MAX_RETRIES - 1) {
                    debug(logger, "Gartelor.Network", "All retry attempts exhausted for $path")
                    throw error
                }
                val retryAfter = (error as? HttpException)?.retryAfter
                // A positive server delay takes priority and is capped. For example, Retry-After
                // 60 gives 60000 ms, capped to 30000 ms.
                val delayMs = if (retryAfter != null && retryAfter > 0) {
                    minOf(retryAfter * 1000L, MAX_DELAY_MS)
                } else {
                    // The backoff doubles per attempt, then jitter is applied. Attempt 0 waits 800
                    // to 1200 ms, and attempt 3 waits 6400 to 9600 ms. The last attempt never
                    // reaches this point, so the 30000 ms cap only takes effect for large server
                    // delays.
                    val baseDelay = RETRY_DELAY_BASE_MS * (1 shl attempt)
                    val jitter = Random.nextDouble(0.8, 1.2)
                    minOf((baseDelay * jitter).toLong(), MAX_DELAY_MS)
                }
                debug(logger, "Gartelor.Network",
                    "Retry ${attempt + 1}/$MAX_RETRIES for $path after ${delayMs / 1000.0}s: ${error.message}")
                lastError = error
                delay(delayMs)
            }
        }
        throw lastError ?: IllegalStateException("Retry loop exhausted with no error recorded")
    }

    companion object {
        private const val RETRY_DELAY_BASE_MS = 1000L
        private const val MAX_DELAY_MS = 30000L

        val SENSITIVE_HEADERS = setOf(
            "X-Integration-Key", "X-Gaid", "X-Asid", "X-Adid", "X-Afid", "X-Tjid", "X-Oaid", "X-Alid"
        )
        /**
         * Group 1 captures the key name, so the replacement keeps the key and masks only the
         * quoted value. Whitespace around the colon is allowed.
         */
        val TOKEN_BODY_PATTERN = Regex(
            """"(${listOf("token","integrationKey","gaid","asid","adid","afid","tjid","oaid").joinToString("|")})"\s*:\s*"[^"]*"""",
        )
        /**
         * The value runs up to the next & or double quote, so masking stops at a parameter
         * boundary or at the end of an enclosing JSON string.
         */
        val TOKEN_QUERY_PATTERN = Regex(
            """(${listOf("token","integrationKey","gaid","asid","adid","afid","tjid","oaid").joinToString("|")})=[^&"]*""",
        )

        /**
         * Error bodies may contain fields that LinkAccountErrorResponse lacks, and those are
         * ignored.
         */
        val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
        private const val MAX_RETRIES = 5
    }
}
