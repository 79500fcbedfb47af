/*
 * Turns a GartelorConfig into size-limited metadata key/value pairs and validates the config,
 * returning the first problem as a message or null when all checks pass. validateConfig checks the
 * integration key and polling interval first. If a backend URL is set, it then passes the URL to
 * backendUrlProblem and uriProblem, which stop at the first failing rule.
 */
package unnamed

import co.gartelor.sdk.api.GartelorConfig
import java.net.URI

internal object SdkConfigChecks {
    val sub3MetaKeys = listOf("sub3", "meta1", "meta2", "meta3", "meta4")
    val trafficMetaKeys = listOf("trafficSource", "meta1", "meta2", "meta3", "meta4")

    fun buildMetaPairs(cfg: GartelorConfig): ArrayList<Pair<String, String>> = ArrayList<Pair<String, String>>().apply {
        collectMetaValues(cfg).forEach { (k, v) ->
            if ((v?.toByteArray()?.size ?: 0) <= 250) {
                v?.let { this += (k to v) }
            }
        }
    }

    /**
     * Keys come from sub3MetaKeys, so trafficSource is paired with "sub3". Empty strings become
     * null, so buildMetaPairs skips them.
     */
    fun collectMetaValues(cfg: GartelorConfig): List<Pair<String, String?>> = sub3MetaKeys.zip(
        listOf(
            cfg.trafficSource,
            cfg.meta1,
            cfg.meta2,
            cfg.meta3,
            cfg.meta4,
        ).map { if (it?.isNotEmpty() == true) it else null }
    )

    /**
     * A null backend URL passes. A polling interval of 5 passes, while 4 fails.
     */
    fun validateConfig(cfg: GartelorConfig): String? = when {
        cfg.integrationKey.isBlank() -> "integrationKey must not be empty"
        cfg.notificationsPollingIntervalSec < 5 -> "Polling interval must be greater than or equal to 5"
        else -> cfg.backend.url?.let { url ->
            backendUrlProblem(url)?.let { "backend.url $it: $url" }
        }
    }

    private fun backendUrlProblem(url: String): String? = when {
        url.isEmpty() -> "is empty"
        url.any(Char::isWhitespace) -> "contains whitespace"
        else -> uriProblem(url)
    }

    private fun uriProblem(url: String): String? {
        // A malformed URL becomes null here instead of throwing, and is reported as not having a
        // host.
        val uri = kotlin.runCatching { URI(url) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        val host = uri?.host?.lowercase()

        return when {
            uri == null || scheme == null || host.isNullOrEmpty() ->
                "is not a URL with a host"
            uri.rawUserInfo != null ->
                "has user info"
            uri.rawQuery != null || uri.rawFragment != null ->
                "has a query or fragment"
            !uri.rawPath.isNullOrEmpty() && uri.rawPath != "/" ->
                "has a path"
            // URI reports -1 when no port is given, so omitting the port is accepted.
            uri.port != -1 && uri.port !in 1..65535 ->
                "has a port out of range"
            // Plain http passes only for hosts that CustomBackendRegistry.isLoopbackOrPrivateIpv4
            // accepts, and every other non-https scheme fails.
            scheme != "https" && !(scheme == "http" && CustomBackendRegistry.isLoopbackOrPrivateIpv4(host)) ->
                "must use https (http only for localhost, 127.0.0.1 and private IPv4 addresses)"
            host in CustomBackendRegistry.productionHosts ->
                "is a production host; use GartelorBackend.production"
            else -> null
        }
    }
}
