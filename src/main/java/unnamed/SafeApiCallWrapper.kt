/*
 * Runs suspend blocks and wraps their outcome in a Result, turning thrown exceptions into SDK
 * error types. Cancellation is rethrown rather than wrapped, so coroutine cancellation still
 * propagates to the caller.
 */
package unnamed

import co.gartelor.internal.ApiException
import co.gartelor.internal.ConnectionException
import co.gartelor.internal.UnexpectedErrorException
import co.gartelor.sdk.api.GartelorError

import java.io.EOFException
import java.io.IOException
import java.net.ProtocolException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

import javax.net.ssl.SSLException

object SafeApiCallWrapper {
    suspend fun <T> runBlock(block: suspend () -> T): T = block()

    suspend fun <T> safeApiCall(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        Result.failure(error.toGartelorError())
    }

    /**
     * Order matters: the specific connection exceptions all extend IOException, so they must be
     * matched before the general IOException branch. An ApiException with status 503 keeps its
     * status, text and body but gets the server-error message; a 404 keeps its own message.
     */
    private fun Exception.toGartelorError(): Throwable {
        val apiException = this as? ApiException
        // When the exception is not an ApiException, status falls back to 0 and the text fields
        // fall back to empty strings.
        val status = apiException?.statusCode ?: 0
        val statusText = apiException?.statusText.orEmpty()
        val payload = apiException?.responseBody.orEmpty()
        var message = this.message ?: ""

        val mapped = when {
            apiException != null -> {
                when {
                    status == 429 -> {
                        message = "Too many requests. Please try again later."
                    }
                    status >= 500 -> {
                        message = "Server error. Please try again later."
                    }
                }
                GartelorError.ApiError(status, statusText, message, payload)
            }
            this is UnexpectedErrorException -> GartelorError.UnknownError()
            this is SocketTimeoutException ||
                this is UnknownHostException ||
                this is SocketException ||
                this is SSLException ||
                this is EOFException ||
                this is ProtocolException -> ConnectionException(this.message, this)
            this is IOException -> GartelorError.NetworkError(message = message)
            else -> GartelorError.UnknownError()
        }

        // initCause may be set only once and throws if a cause already exists, so the original
        // exception is attached only to errors that lack one.
        if (mapped.cause == null) {
            mapped.initCause(this)
        }
        return mapped
    }
}
