package co.gartelor.internal

import java.io.IOException

/** A failed HTTP exchange; [retryable] answers may be tried again after [retryAfter] seconds. */
open class HttpException(
    message: String,
    val retryable: Boolean,
    val retryAfter: Int?,
) : Exception(message)

/** An error answer of the backend, with its status and the decoded error body. */
open class ApiException(
    val statusCode: Int,
    val statusText: String,
    val responseBody: String,
    message: String,
    retryable: Boolean,
    retryAfter: Int?,
) : HttpException(message, retryable, retryAfter)

/** 429 and 5xx answers: tried again. */
class ServerErrorException(code: Int, retryAfter: Int?, errorCode: String, errorDescription: String) :
    ApiException(code, errorCode, errorDescription, "Server error: $code", true, retryAfter)

/** Other error answers: not tried again. */
class ClientErrorException(
    code: Int,
    message: String,
    retryable: Boolean,
    retryAfter: Int?,
    errorCode: String,
    errorDescription: String,
) : ApiException(code, errorCode, errorDescription, message, retryable, retryAfter)

/** A 2xx answer whose body could not be read. */
class ResponseException(val code: Int, val path: String, cause: Throwable) :
    Exception("Invalid response [$code] for $path: ${cause.message}", cause)

/** The backend could not be reached; transient, reported as a warning only. */
class ConnectionException(message: String?, cause: Throwable?) : IOException(message, cause)

/** A failure the SDK cannot classify. */
class UnexpectedErrorException(message: String?) : Exception(message)
