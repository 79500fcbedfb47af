package io.cloudx.sdk

/** An error the SDK reports to the app, adapters and mediators. */
class CloudXError(
    val code: CloudXErrorCode,
    /** What went wrong; the code's name when nothing more was said. */
    val message: String = code.name,
    val cause: Throwable? = null,
) {
    /** "NO_FILL (300): message", or "NO_FILL (300)" when the message is only the code's name. */
    val formattedMessage: String
        get() = "${code.name} (${code.code})" + if (message == code.name) "" else ": $message"

    override fun toString(): String = "CloudXError($formattedMessage)"
}

enum class CloudXErrorCode(val code: Int) {
    INTERNAL_ERROR(100),
    SDK_DISABLED(101),
    NETWORK_ERROR(200),
    NETWORK_TIMEOUT(201),
    NETWORK_CLIENT_ERROR(202),
    NETWORK_SERVER_ERROR(203),
    NETWORK_TOO_MANY_REQUESTS(204),
    NO_FILL(300),
    AD_QUALITY_BLOCKED(301),
    MEDIATOR_INITIALIZATION_ERROR(400),
    MEDIATOR_INTERNAL_ERROR(401),
    ADAPTER_NOT_INITIALIZED(500),
    ADAPTER_INITIALIZATION_ERROR(501),
    ADAPTER_INVALID_CONFIGURATION(502),
    ADAPTER_INVALID_SERVER_EXTRAS(503),
    ADAPTER_BAD_REQUEST(504),
    ADAPTER_NO_FILL(505),
    ADAPTER_NO_CONNECTION(506),
    ADAPTER_SERVER_ERROR(507),
    ADAPTER_TIMEOUT(508),
    ADAPTER_AD_EXPIRED(509),
    ADAPTER_AD_NOT_READY(510),
    ADAPTER_DISPLAY_FAILED(511),
    ADAPTER_MISSING_NATIVE_AD_ASSETS(512),
    ADAPTER_INTERNAL_ERROR(513),
}

fun CloudXErrorCode.toCloudXError(description: String? = null, cause: Throwable? = null): CloudXError =
    CloudXError(this, description ?: cause?.message ?: name, cause)

/** An unexpected exception, as an internal error that keeps it as its cause. */
fun Throwable.toCloudXError(): CloudXError = CloudXErrorCode.INTERNAL_ERROR.toCloudXError(message, this)
