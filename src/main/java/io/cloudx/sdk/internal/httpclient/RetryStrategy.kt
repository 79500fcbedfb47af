package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Sealed-class hierarchy describing how a failed request is retried.
 */
sealed class RetryStrategy {

    /**
     * Total request attempts: 1 (initial) + retries. Always ≥ 1.
     */
    abstract val maxAttempts: Int

    /**
     * Single attempt, no retry on failure.
     */
    object None : RetryStrategy() {
        override val maxAttempts: Int
            get() = 1
    }

    /**
     * Constant delay between attempts, with [randomizationMs] jitter. Total attempts
     * = 1 + [maxRetries].
     *
     * Defaults: 1s delay, 1s jitter.
     */
    data class Constant(
        val maxRetries: Int,
        val delayMs: Long = 1_000L,
        val randomizationMs: Long = 1_000L,
    ) : RetryStrategy() {
        init {
            // A negative maxRetries throws IllegalArgumentException at construction, which keeps
            // maxAttempts at 1 or more.
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        /**
         * For example, maxRetries = 2 gives 3 attempts: the initial one plus two retries.
         */
        override val maxAttempts: Int
            get() = maxRetries + 1
    }

    /**
     * Exponential backoff from [baseDelayMs], capped at [maxDelayMs]. Total attempts = 1 + [maxRetries].
     *
     * Defaults: 1s base, 30s cap.
     */
    data class Exponential(
        val maxRetries: Int,
        val baseDelayMs: Long = 1_000L,
        val maxDelayMs: Long = 30_000L,
    ) : RetryStrategy() {
        init {
            // Same rule as Constant, so maxRetries = 0 behaves like None with one attempt.
            require(maxRetries >= 0) { "maxRetries must be >= 0" }
        }

        override val maxAttempts: Int
            get() = maxRetries + 1
    }
}

private const val EXPONENTIAL_JITTER_DIVISOR = 10
private const val MAX_RETRY_AFTER_MS = 30_000L
private val logger: CloudXLogger = CXLogger.forComponent("HttpRetry")

/**
 * Parses the Retry-After header and returns the delay in milliseconds
 * (capped at [MAX_RETRY_AFTER_MS]), or null if absent/unparseable.
 *
 * Only the integer seconds format is supported; HTTP-date format is ignored.
 */
private fun Response.parseRetryAfter(): Long? {
    val header = header("Retry-After") ?: return null
    // Whole seconds only, capped at 30 s: "5" gives 5000 ms and "120" gives 30000 ms. An HTTP-date
    // or other non-integer text gives null.
    val millis = header.toLongOrNull()?.let { seconds -> (seconds * 1_000L).coerceAtMost(MAX_RETRY_AFTER_MS) }
    if (millis != null) {
        logger.d("Using Retry-After header: ${header}s")
    } else {
        logger.d("Ignoring unparseable Retry-After: $header")
    }
    return millis
}

private fun shouldRetry(statusCode: Int): Boolean =
    statusCode in 500..599 ||  // Server errors
            statusCode == 429 ||        // Rate limit
            statusCode == 408           // Request timeout

/**
 * Calculates delay in milliseconds for the given strategy and attempt.
 * A Retry-After value, when given, takes precedence.
 *
 * Exponential formula: baseDelayMs * (2^attempt) capped at maxDelayMs,
 * plus a random jitter of up to 10% of that delay.
 */
private fun calculateDelay(strategy: RetryStrategy, attempt: Int, retryAfterMs: Long? = null): Long {
    // A Retry-After value is used as is, with no jitter, and even overrides RetryStrategy.None.
    if (retryAfterMs != null) return retryAfterMs
    return when (strategy) {
        is RetryStrategy.None -> 0L
        is RetryStrategy.Constant -> {
            // Add a random jitter below randomizationMs when one is configured
            val jitter = if (strategy.randomizationMs > 0) Random.nextLong(strategy.randomizationMs) else 0L
            strategy.delayMs + jitter
        }

        is RetryStrategy.Exponential -> {
            // Example: baseDelayMs 500 at attempt 2 gives 500 * 4 = 2000 ms, or maxDelayMs if that
            // is lower.
            val exponentialDelay = (strategy.baseDelayMs * 2.0.pow(attempt).toLong())
                .coerceAtMost(strategy.maxDelayMs)
            // Always add small jitter, up to 10% of the backoff delay.
            val jitterMax = (exponentialDelay / EXPONENTIAL_JITTER_DIVISOR) + 1
            exponentialDelay + Random.nextLong(jitterMax)
        }
    }
}

private suspend fun delayBeforeRetry(
    retry: RetryStrategy,
    attempt: Int,
    responseCode: Int? = null,
    retryAfterMs: Long? = null,
) {
    val delayMs = calculateDelay(retry, attempt, retryAfterMs = retryAfterMs)
    val label = responseCode?.let { "HTTP $it" } ?: "error"
    // attempt is zero-based and this wait comes before the next try, so +2 gives that try's
    // 1-based number. After attempt 0 it logs "2/N".
    logger.d("Attempt ${attempt + 2}/${retry.maxAttempts} after $label, waiting ${delayMs}ms")
    delay(delayMs)
}

/**
 * Executes a single HTTP call, ensuring that if the coroutine is cancelled while
 * still waiting for the response, the underlying network call is cancelled too.
 *
 * The call's timeout is set to [timeoutMs] only when it is not null; otherwise it is
 * left untouched so the client-level [OkHttpClient.callTimeoutMillis] applies.
 */
private suspend fun executeCall(
    client: OkHttpClient,
    request: Request,
    timeoutMs: Long?,
): Response {
    // Use a fresh call so no cached state from a previous attempt is reused.
    val call = client.newCall(request.withFreshConnectionState())
    if (timeoutMs != null) {
        call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS)
    }
    return coroutineScope {
        // The blocking execute runs in a child coroutine, so awaiting it can be interrupted by
        // cancellation and reach the catch below.
        val responseDeferred = async { call.execute() }
        try {
            responseDeferred.await()
        } catch (e: CancellationException) {
            // If the coroutine is cancelled while waiting, we must cancel the OkHttp call
            // so it doesn't sit waiting for a server response (and keep a connection/thread open).
            call.cancel()
            // Close the response if the call still completed successfully.
            responseDeferred.invokeOnCompletion { exception ->
                if (exception == null) {
                    // Any failure while closing is ignored, because the caller has already been
                    // cancelled and nobody will read this response.
                    try {
                        responseDeferred.getCompleted().close()
                    } catch (_: Throwable) {
                    }
                }
            }
            // Rethrown so cancellation still propagates.
            throw e
        }
    }
}

/**
 * Executes [request] using this [OkHttpClient], retrying per the given [retry] strategy.
 *
 * With the default ([RetryStrategy.None]) no retry is applied.
 *
 * **Retries on**:
 * - Server errors (5xx), rate limits (429), request timeout (408)
 * - Connection errors (e.g. [java.io.IOException])
 *
 * **Never retries on**: other 4xx errors (client errors), timeouts ([InterruptedIOException]),
 * caller cancellation.
 *
 * The [Response] uses non-buffered streaming: a successful body is a streaming
 * source, so consumers should consume it promptly and close it (e.g. via
 * `use { response.body?.source()?.readUtf8() }`) to release the connection.
 *
 * When [timeoutMs] is not null it is applied as the call timeout of each attempt.
 */
suspend fun OkHttpClient.executeWithRetry(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
): Response {
    return withIOContext {
        var lastException: IOException? = null

        // attempt runs from 0 to maxAttempts - 1.
        repeat(retry.maxAttempts) { attempt ->
            val isLastAttempt = attempt == retry.maxAttempts - 1
            try {
                val response = executeCall(
                    client = this@executeWithRetry,
                    request = request,
                    timeoutMs = timeoutMs,
                )
                val code = response.code
                // On the last attempt a retryable status is handed back as a response, not thrown.
                if (shouldRetry(code) && !isLastAttempt) {
                    val retryAfterMs = response.parseRetryAfter()
                    // Drain/discard the response body so the connection is freed before the next attempt.
                    response.close()
                    delayBeforeRetry(retry, attempt, responseCode = code, retryAfterMs = retryAfterMs)
                    // Ends only this iteration, so the loop moves on to the next attempt.
                    return@repeat
                }
                // Return response. Body is not read into memory; caller is responsible
                // for consuming (e.g. response.use { it.body?.source()?.readUtf8() }).
                return@withIOContext response
            } catch (e: InterruptedIOException) {
                // Timeouts are an InterruptedIOException, which is a subclass of IOException. This
                // catch must come first so they propagate without a retry.
                throw e
            } catch (e: IOException) {
                lastException = e
                if (!isLastAttempt) {
                    delayBeforeRetry(retry, attempt)
                }
            }
        }
        if (retry.maxAttempts > 1) {
            logger.w("Request failed after ${retry.maxAttempts} attempts")
        }
        // The loop ends only when the final attempt threw an IOException, so lastException is set
        // whenever maxAttempts is at least 1.
        throw lastException!!
    }
}
