package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogger

/**
 * Per-instance [CloudXLogger] that prefixes every message with `[adUnitId]` (when set) and
 * delegates to [CXLogger] under the configured [component] tag.
 */
internal class ScopedLogger(
    private val component: String,
    private val adUnitId: String? = null,
) : CloudXLogger {

    /**
     * With adUnitId "abc", "loaded" becomes "[abc] loaded". A null adUnitId leaves the message as
     * is.
     */
    private fun tag(message: String) = adUnitId?.let { "[$it] $message" } ?: message

    /**
     * Only the message is tagged. The throwable passes through unchanged.
     */
    override fun v(message: String, throwable: Throwable?) = CXLogger.v(component, tag(message), throwable)
    override fun d(message: String, throwable: Throwable?) = CXLogger.d(component, tag(message), throwable)
    override fun i(message: String, throwable: Throwable?) = CXLogger.i(component, tag(message), throwable)
    override fun w(message: String, throwable: Throwable?) = CXLogger.w(component, tag(message), throwable)
    override fun e(message: String, throwable: Throwable?) = CXLogger.e(component, tag(message), throwable)
}
