package unnamed

import co.gartelor.internal.ConnectionException
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorBlockedReason
import co.gartelor.sdk.api.GartelorError
import co.gartelor.sdk.api.GartelorNotAvailableReason
import co.gartelor.sdk.api.GartelorStatus
import java.io.IOException
import java.net.URI
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

// Wire models of the rewards backend: remote config, user status and error bodies.

/** Remote config (GET /link-account/config); every field is optional. */
@Serializable
@SerialName("co.gartelor.sdk.core.config.RemoteConfigResponse")
data class ConfigResponse(
    val linkingStrategy: String = "system_browser",
    val opportunisticIdCollection: ResolveOptions = ResolveOptions(),
    @Serializable(with = AlIDConfigSerializer::class) val alid: AlIDConfig = AlIDConfig(),
    val disabledFeatures: List<String>? = null,
    val pollingIntervalSeconds: Int? = null,
    val compatibilityCheck: CompatibilityCheck? = null,
)

/** Which partner identifiers the SDK may resolve by itself. */
@Serializable
data class ResolveOptions(
    val autoResolveGaid: Boolean = false,
    val autoResolveAsid: Boolean = false,
    val autoResolveAdid: Boolean = false,
    val autoResolveAfid: Boolean = false,
    val autoResolveTjid: Boolean = false,
)

/** `{"generate": bool}` for the Java [AlIDConfig]. */
object AlIDConfigSerializer : KSerializer<AlIDConfig> {
    override val descriptor = buildClassSerialDescriptor("co.gartelor.sdk.core.config.AlIDConfig") {
        element<Boolean>("generate", isOptional = true)
    }

    override fun serialize(encoder: Encoder, value: AlIDConfig) =
        encoder.encodeStructure(descriptor) { encodeBooleanElement(descriptor, 0, value.generate) }

    override fun deserialize(decoder: Decoder): AlIDConfig = decoder.decodeStructure(descriptor) {
        var generate = false
        while (true) {
            when (val index = decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> break
                0 -> generate = decodeBooleanElement(descriptor, 0)
                else -> error("Unexpected index $index")
            }
        }
        AlIDConfig(generate)
    }
}

/** `{"value": long, "target": long}` for the Java [BridgeTaskProgressResponse]. */
object BridgeTaskProgressResponseSerializer : KSerializer<BridgeTaskProgressResponse> {
    override val descriptor = buildClassSerialDescriptor("co.gartelor.sdk.bridge.BridgeTaskProgressResponse") {
        element<Long>("value")
        element<Long>("target")
    }

    override fun serialize(encoder: Encoder, value: BridgeTaskProgressResponse) =
        encoder.encodeStructure(descriptor) {
            encodeLongElement(descriptor, 0, value.value)
            encodeLongElement(descriptor, 1, value.target)
        }

    override fun deserialize(decoder: Decoder): BridgeTaskProgressResponse = decoder.decodeStructure(descriptor) {
        var seen = 0
        var value = 0L
        var target = 0L
        while (true) {
            when (val index = decodeElementIndex(descriptor)) {
                CompositeDecoder.DECODE_DONE -> break
                0 -> { value = decodeLongElement(descriptor, 0); seen = seen or 1 }
                1 -> { target = decodeLongElement(descriptor, 1); seen = seen or 2 }
                else -> error("Unexpected index $index")
            }
        }
        BridgeTaskProgressResponse(seen, value, target)
    }
}

/** The error body every endpoint answers with. */
@Serializable
data class LinkAccountErrorResponse(
    val statusCode: Int,
    val timestamp: String,
    val path: String,
    val message: String,
    val errors: List<String> = emptyList(),
)

/**
 * The user's status (GET /link-account/state). [status] is eligible, linked, not_available or
 * blocked; [p] orders answers, compared as text.
 */
@Serializable
data class StatusResponse(
    val status: String,
    val reason: String? = null,
    val rawReason: String? = null,
    val retryable: Boolean? = null,
    val linkedAt: String? = null,
    val canShowLink: Boolean = false,
    val canShowRewardHub: Boolean = false,
    val canShowOffer: Boolean = false,
    val linkingUrl: String? = null,
    val rewardHubUrl: String? = null,
    val offerUrl: String? = null,
    val p: String? = null,
)

/** The linking URL, offered only while the user is eligible. */
fun StatusResponse.linkUrl(): String? = linkingUrl?.takeIf { status == "eligible" && it.isNotBlank() }

/** Trims the linking URL and drops a dangling query separator, so parameters append cleanly. */
fun normalizeLinkingUrl(url: String): String = url.trim().trimEnd('?', '&')

/**
 * Maps a status answer to the state the SDK works from. Screen URLs are kept only when
 * [display] allows them; an unknown status is reported to [onUnsupported] and read as
 * NotAvailable.
 */
fun toScreenState(resp: StatusResponse, display: DisplayConfig, onUnsupported: () -> Unit): SdkScreenState {
    val status = when (resp.status) {
        "eligible" -> GartelorStatus.Eligible(resp.canShowLink)
        "linked" -> GartelorStatus.Linked(resp.linkedAt.orEmpty(), resp.canShowRewardHub, resp.canShowOffer)
        "not_available" -> {
            val reason = resp.reason?.let { GartelorNotAvailableReason.fromString(it) } ?: GartelorNotAvailableReason.UNKNOWN
            GartelorStatus.NotAvailable(reason, resp.rawReason ?: resp.reason ?: reason.value, resp.retryable ?: true)
        }
        "blocked" -> {
            val reason = resp.reason?.let { GartelorBlockedReason.fromString(it) } ?: GartelorBlockedReason.UNKNOWN
            GartelorStatus.Blocked(reason, resp.rawReason ?: resp.reason ?: reason.value, resp.retryable ?: false)
        }
        else -> {
            onUnsupported()
            GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN, resp.status)
        }
    }
    val linked = status is GartelorStatus.Linked
    return SdkScreenState(
        status,
        rewardHubUrl = resp.rewardHubUrl?.takeIf { linked && resp.canShowRewardHub && display.isAllowed(it) },
        offerUrl = resp.offerUrl?.takeIf { linked && resp.canShowOffer && display.isAllowed(it) },
    )
}

/** Reads the user's status from the backend. */
internal class StatusFetcher(private val client: HttpClient, private val baseUrl: String) {
    suspend fun fetch(): Result<StatusResponse> = SafeApiCallWrapper.safeApiCall {
        client.send(baseUrl, "/link-account/state", HttpMethod.GET) {
            HttpClient.json.decodeFromString(StatusResponse.serializer(), it)
        } as StatusResponse
    }
}

/** Where the backend is, and which pages the in-app screens may show. */
class DisplayConfig(backend: GartelorBackend) {
    /** Scheme, host and port; the production backend is not reachable from this build. */
    val baseUrl: String = backend.url?.trimEnd('/') ?: PRODUCTION_BASE_URL
    val host: String? = runCatching { URI(baseUrl).host }.getOrNull()

    /** A page of the backend's host (or a subdomain), over https or allowed cleartext. */
    fun isAllowed(url: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val target = uri.host?.lowercase() ?: return false
        val own = host?.lowercase() ?: return false
        val sameSite = target == own || target.endsWith(".$own")
        return sameSite && (uri.scheme == "https" || uri.scheme == "http" && HostRules.allowsCleartext(target))
    }

    companion object {
        /** The production host is not named in this build; `.invalid` never resolves. */
        const val PRODUCTION_BASE_URL = "https://production.invalid"
    }
}

/** Rules for custom backends. */
object CustomBackendRegistry {
    /** No production host is named in this build. */
    val productionHosts: Set<String> = emptySet()

    fun isLoopbackOrPrivateIpv4(host: String): Boolean {
        if (host == "localhost") return true
        val parts = host.split('.').map { it.toIntOrNull() ?: return false }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        return parts[0] == 127 || parts[0] == 10 ||
            parts[0] == 172 && parts[1] in 16..31 || parts[0] == 192 && parts[1] == 168
    }
}

object HostRules {
    fun allowsCleartext(host: String): Boolean = CustomBackendRegistry.isLoopbackOrPrivateIpv4(host)
}

object BackendUtils {
    fun customName(backend: GartelorBackend): String? = backend.url
}

/** Any failure as the error the host is told of. */
fun toGartelorError(e: Throwable): GartelorError = when (e) {
    is GartelorError -> e
    is ConnectionException, is IOException -> GartelorError.NetworkError(e.message ?: "Network error").also { it.initCause(e) }
    else -> GartelorError.UnknownError().also { it.initCause(e) }
}
