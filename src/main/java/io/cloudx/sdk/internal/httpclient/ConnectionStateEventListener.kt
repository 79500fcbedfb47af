/*
 * Wraps an OkHttp EventListener to record, on each request's CXConnectionState tag, whether the
 * call opened a fresh connection, and passes every event it overrides on to the wrapped listener.
 * connectStart sets the flag to true, and connectionAcquired sets it to false only if it is still
 * unset. Requests without the tag are left untouched.
 */
package io.cloudx.sdk.internal.httpclient

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Response

internal class ConnectionStateEventListener(
    private val delegate: EventListener,
) : EventListener() {

    companion object {
        /**
         * Each call gets its own wrapper around the listener that the inner factory creates for
         * that call.
         */
        fun factory(inner: EventListener.Factory): EventListener.Factory =
            EventListener.Factory { call ->
                ConnectionStateEventListener(delegate = inner.create(call))
            }
    }

    /**
     * Returns null when the request has no CXConnectionState tag, which turns the updates below
     * into no-ops.
     */
    private fun state(call: Call): CXConnectionState? = call.request().tag(CXConnectionState::class.java)

    override fun callEnd(call: Call) = delegate.callEnd(call)

    override fun callFailed(call: Call, ioe: IOException) = delegate.callFailed(call, ioe)

    override fun callStart(call: Call) = delegate.callStart(call)

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        state(call)?.newConnection = true
        delegate.connectStart(call, inetSocketAddress, proxy)
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        state(call)?.let {
            // On a newly dialled connection, connectStart has already set true here, so null means
            // a pooled connection was reused.
            if (it.newConnection == null) it.newConnection = false
        }

        delegate.connectionAcquired(call, connection)
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) = delegate.requestBodyEnd(call, byteCount)

    override fun responseBodyEnd(call: Call, byteCount: Long) = delegate.responseBodyEnd(call, byteCount)

    override fun responseHeadersEnd(call: Call, response: Response) = delegate.responseHeadersEnd(call, response)
}
