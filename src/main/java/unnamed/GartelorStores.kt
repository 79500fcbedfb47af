package unnamed

import android.content.Context
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.debug
import co.gartelor.sdk.api.warning
import java.io.File
import java.io.FileNotFoundException
import java.security.SecureRandom
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The SDK's stored preferences (link_sdk_preferences.json); "" means none. */
@Serializable
data class SdkPreferences @JvmOverloads constructor(
    @JvmField val lastAccountId: String = "",
    @JvmField val linkingStrategy: String? = null,
    @JvmField val limitAdTracking: Boolean = false,
    @JvmField val notificationPollingEnabled: Boolean = false,
    val streamToken: String = "",
    val backendList: String? = null,
)

/** One queued tracking event: `{"name", "timestamp" (epoch seconds), "payload"}`. */
typealias TrackingEvent = JsonObject

/** The preferences store, as the message poller and the backend check use it. */
internal typealias BackendRepository = PersistentStore

typealias DeviceIdentifiers = DeviceIdentity

/** The newest progress snapshot. */
class ProgressTracker {
    @Volatile
    var progress: GartelorProgress? = null
}

/** Reads the stored ad-tracking choice. */
internal class StatusResolverBase(private val prefsStore: PersistentStore) {
    suspend fun isAdTrackingOptedOut(): Boolean = prefsStore.read().limitAdTracking
}

/** Where the app-level install identifier (ALID) lives. */
internal class IdentityStore(val context: Context, val config: GartelorConfig, val logger: GartelorLogger) {
    /** The stored ALID, trimmed; null when none is stored yet or it can't be read. */
    fun storedIdentifier(): String? = try {
        alidFile(context).readText().trim().takeIf { it.isNotEmpty() }
    } catch (e: FileNotFoundException) {
        debug(logger, "Gartelor.Lifecycle", "ALID not stored yet")
        null
    } catch (e: Exception) {
        warning(logger, "Gartelor.Lifecycle", "ALID read failed: $e")
        null
    }
}

/** Generates the ALID once and stores it, for the next start to send. */
internal class AlidPersistence private constructor(private val context: Context, private val logger: GartelorLogger) {
    fun persist() {
        val file = alidFile(context)
        if (file.exists() && AlidUtil.UUID_PATTERN.matches(file.readText().trim())) return
        val random = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // Android, direct integration; time zone and language buckets unknown.
        val alid = AlidUtil.encodeAlid(AlidParams(1, 0, 0, 15, 15), random, context.packageName)
        file.parentFile?.mkdirs()
        file.writeText(alid)
        debug(logger, "Gartelor.Lifecycle", "ALID generated")
    }

    companion object {
        fun from(context: Context, logger: GartelorLogger) = AlidPersistence(context, logger)
    }
}

/** The fields packed into an ALID's header. */
class AlidParams(
    @JvmField val schema: Int,
    @JvmField val platform: Int,
    @JvmField val integration: Int,
    @JvmField val timezoneBucket: Int,
    @JvmField val language: Int,
)

private fun alidFile(context: Context) = File(context.filesDir, "datastore/link_sdk_alid")
