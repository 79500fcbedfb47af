package co.gartelor.sdk.api

/** An error the SDK reports to the host through [Gartelor.onError] and [Gartelor.onLinkFailed]. */
sealed class GartelorError(override val message: String) : Exception(message) {
    open class InvalidState(message: String) : GartelorError(message)
    class InvalidConfiguration(message: String) : GartelorError(message)
    open class NetworkError(message: String) : GartelorError(message)
    class ApiError(
        val statusCode: Int,
        val statusText: String,
        message: String,
        val payload: String,
    ) : GartelorError(message)
    class SdkDisabled : GartelorError("SDK is disabled")
    class LinkingError(message: String) : GartelorError(message)
    class UnknownError : GartelorError("Unknown error")

    /** The device's Android version is below the minimum (link face). */
    class UnsupportedVersion(val sdkInt: Int) : InvalidState("Operation not allowed: Android API $sdkInt is not supported")

    /** Setting up the SDK failed (link face). */
    class ConnectionFailure(message: String) : NetworkError(message)

    override fun toString(): String = "${javaClass.simpleName}(message=$message)"
}
