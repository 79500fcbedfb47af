/*
 * OkHttp interceptor that adds a bypass-tunnel-reminder header only when the request host is a
 * localtunnel domain or one of its subdomains, and otherwise forwards the request unchanged.
 */
package io.cloudx.sdk.internal.httpclient

import okhttp3.Interceptor
import okhttp3.Response

class TunnelBypassInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Lowercasing makes the suffix check case-insensitive, so "Foo.LOCA.LT" matches.
        val host = request.url.host.lowercase()
        // Only add the header for localtunnel URLs; keep regular requests untouched.
        val isTunnel = host.endsWith(".loca.lt") || host == "loca.lt" ||
            host.endsWith(".localtunnel.me") || host == "localtunnel.me"
        val newRequest = if (isTunnel) {
            // header() replaces any existing value under that name rather than adding a duplicate.
            request.newBuilder()
                .header("bypass-tunnel-reminder", "1")
                .build()
        } else {
            request
        }
        return chain.proceed(newRequest)
    }
}
