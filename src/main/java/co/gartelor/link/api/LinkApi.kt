package co.gartelor.link.api

import co.gartelor.link.core.LinkCore
import co.gartelor.sdk.api.GartelorBackend
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorSdkPlatform
import unnamed.IdentifierResolver
import unnamed.LinkingStore
import kotlinx.coroutines.CoroutineScope

// The link face's names for the SDK's public types: the same classes as co.gartelor.sdk.api (the
// others are import aliases where they are used).
typealias GartelorLogger = co.gartelor.sdk.api.GartelorLogger
typealias LinkNotification = co.gartelor.sdk.api.GartelorNotification

/** Logs [message] with the failure that caused it at ERROR. */
internal fun GartelorLogger.error(tag: String, message: String, throwable: Throwable) =
    log(GartelorLogLevel.ERROR, tag, "$message: $throwable")

/** The logger a debug [Config] switches to: android.util.Log. */
val AndroidLogger: GartelorLogger = GartelorLogger.debug

/** Hands the host's logger to the core. */
internal class LoggerAdapter(logger: GartelorLogger) : GartelorLogger by logger

/**
 * The link face's configuration. [userId] is the app's account id, [appName] the advertiser's
 * package name, [timeoutSeconds] the notification polling interval; country, language and region
 * travel as meta values.
 */
data class Config(
    val apiKey: String,
    val userId: String? = null,
    val advertisingId: String? = null,
    val appName: String? = null,
    val countryCode: String? = null,
    val language: String? = null,
    val region: String? = null,
    val timeoutSeconds: Int = 30,
    val backend: GartelorBackend = GartelorBackend.production,
    val debug: Boolean = false,
    val sdkPlatform: GartelorSdkPlatform = GartelorSdkPlatform.ANDROID,
) {
    val accountId: String? get() = userId
    val advertiserPackageName: String? get() = appName

    @OptIn(co.gartelor.sdk.api.GartelorInternalSdkApi::class)
    fun toCoreConfig(): GartelorConfig = GartelorConfig(
        apiKey, advertisingId, null, null, null, null, userId, timeoutSeconds, null,
        countryCode, language, region, null, emptySet(), sdkPlatform, backend, null,
    )
}

/** Switches only the platform to UNITY_ANDROID. */
fun Config.toUnityBridgeConfig(): Config = copy(sdkPlatform = GartelorSdkPlatform.UNITY_ANDROID)

/** The tracking events store, handed to the core's event tracker once it exists. */
internal class TrackingEventsQueue(
    val eventStore: LinkingStore,
    val scope: CoroutineScope,
    val logger: GartelorLogger,
) {
    @Volatile
    var processor: unnamed.AnalyticsEventQueue? = null

    fun attachProcessor(tracker: unnamed.AnalyticsEventQueue?) {
        processor = tracker
    }
}

/** Makes the identifier resolver that looks up advertising and partner ids. */
internal val advertisingIdProvider: (android.content.Context, unnamed.StatusResolverBase) -> IdentifierResolver =
    ::IdentifierResolver

/** A core that stays disabled after a failed setup, so later calls are quiet no-ops. */
internal fun disabledCore(cause: Throwable): LinkCore = LinkCore.disabled(cause)
