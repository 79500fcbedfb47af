package co.gartelor.link.bridge

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import unnamed.BridgeLogger

// What GartelorLinkBridge reads from and writes to the engine.

internal object BridgeJson {
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
}

/** The bridge's logger: each line goes to the engine as OnNativeLog. */
internal typealias ConfigLogger = BridgeLogger

@Serializable
internal data class ErrorPayload(val code: String, val message: String?)

/** `GartelorLinkBridge.initialize`: the fields of Config; empty strings mean "not set". */
@Serializable
internal data class InitializeRequest(
    val apiKey: String,
    val userId: String? = null,
    val advertisingId: String? = null,
    val appName: String? = null,
    val countryCode: String? = null,
    val language: String? = null,
    val region: String? = null,
    val timeoutSeconds: Int = 30,
    val backendUrl: String = "",
)

@Serializable
internal data class NotificationIds(val notificationIds: List<String>)
