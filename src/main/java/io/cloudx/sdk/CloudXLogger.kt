package io.cloudx.sdk

/** Logger handed to SDK components and adapters; each call goes to logcat under the SDK's tag. */
interface CloudXLogger {
    fun v(message: String, throwable: Throwable? = null)
    fun d(message: String, throwable: Throwable? = null)
    fun i(message: String, throwable: Throwable? = null)
    fun w(message: String, throwable: Throwable? = null)
    fun e(message: String, throwable: Throwable? = null)
}

/** Lowest level that is logged; [NONE] silences the SDK. */
enum class CloudXLogLevel {
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    NONE,
}
