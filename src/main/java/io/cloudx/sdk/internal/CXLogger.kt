/*
 * Writes the SDK's log lines to logcat. The five level methods all funnel into log, which drops a
 * line whose level compares below minLogLevel, appends any throwable's stack trace after a
 * newline, and prints under the tag "CX:" followed by the component.
 */
package io.cloudx.sdk.internal

import android.util.Log
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger

/** The SDK's log: every line goes to logcat under "CX:<component>", if its level is at least [minLogLevel]. */
internal object CXLogger {

    /**
     * Volatile so that a level set on one thread takes effect at once for log calls made on any
     * other thread.
     */
    @Volatile
    var minLogLevel: CloudXLogLevel = CloudXLogLevel.INFO

    fun forComponent(tag: String): CloudXLogger = ScopedLogger(tag)

    fun forAdUnit(component: String, adUnitId: String): CloudXLogger = ScopedLogger(component, adUnitId)

    fun v(component: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.VERBOSE, Log.VERBOSE, component, message, throwable)

    fun d(component: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.DEBUG, Log.DEBUG, component, message, throwable)

    fun i(component: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.INFO, Log.INFO, component, message, throwable)

    fun w(component: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.WARN, Log.WARN, component, message, throwable)

    fun e(component: String, message: String, throwable: Throwable? = null) =
        log(CloudXLogLevel.ERROR, Log.ERROR, component, message, throwable)

    private fun log(level: CloudXLogLevel, priority: Int, component: String, message: String, throwable: Throwable?) {
        if (level < minLogLevel) return
        // Example: message "load failed" with an exception becomes "load failed", a newline, then
        // that exception's stack trace, all as one logcat entry. Without a throwable the message
        // goes out unchanged.
        val text = throwable?.let { "$message\n${Log.getStackTraceString(it)}" } ?: message
        Log.println(priority, "CX:$component", text)
    }
}
