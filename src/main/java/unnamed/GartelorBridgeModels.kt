/*
 * Defines the JSON shapes the engine bridge reads and writes, and the mappers that fill them from
 * the SDK's public models. Rewards become BridgeRewardPointsResponse values whose amounts are
 * exact decimal strings. Tasks become TaskDto and notifications become NotificationDto. Log lines
 * flow outward: BridgeLogger stamps each with its level and a UTC time and passes it to a sink.
 * DefaultLogSink encodes each line with JsonConfig.json and delivers it to the engine as
 * OnNativeLog, unless the player is tearing down.
 */
package unnamed

import co.gartelor.sdk.api.GartelorLogLevel
import co.gartelor.sdk.api.GartelorLogger
import co.gartelor.sdk.api.GartelorNotification
import co.gartelor.sdk.api.GartelorRewardPoints
import co.gartelor.sdk.api.GartelorTask
import co.gartelor.sdk.api.error
import co.gartelor.sdk.bridge.GartelorBridge
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

// What the engine bridge reads from and writes to the engine, as JSON.

object JsonConfig {
    /**
     * ignoreUnknownKeys lets decoding skip fields these classes lack instead of throwing.
     * encodeDefaults writes fields left at their defaults too, so a request built with only
     * integrationKey still encodes notificationsPollingIntervalSec as 30.
     */
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
}

/** `GartelorBridge.initialize`: the fields of GartelorConfig; empty strings mean "not set". */
@Serializable
internal data class InitializeRequestDto(
    val integrationKey: String,
    val gaid: String? = null,
    val asid: String? = null,
    val oaid: String? = null,
    val adid: String? = null,
    val afid: String? = null,
    val accountId: String? = null,
    val notificationsPollingIntervalSec: Int = 30,
    val trafficSource: String? = null,
    val meta1: String? = null,
    val meta2: String? = null,
    val meta3: String? = null,
    val meta4: String? = null,
    val disabledFeatures: List<String> = emptyList(),
    val backendUrl: String = "",
    val tjid: String? = null,
)

@Serializable
internal data class NotificationIdsRequest(val notificationIds: List<String>)

/** The promo's state, as the engine names it. */
enum class PromoState(val value: String) {
    ELIGIBLE("eligible"),
    LINKED("linked"),
    HIDDEN("hidden");

    companion object {
        /**
         * Matches the wire string, not the enum name, and is case-sensitive: "linked" gives
         * LINKED, while "LINKED" or any unknown value gives null instead of an exception.
         */
        fun fromString(value: String): PromoState? = entries.firstOrNull { it.value == value }
    }
}

/** A mutable slot shared by callbacks. */
class ResultBox(var value: Any?)

/**
 * rawReason has no default, so with this Json setup decoding needs the key present, though its
 * value may be null.
 */
@Serializable
internal data class BridgeStatusDto(
    val status: String,
    val rawReason: String?,
    val canShowRewardHub: Boolean,
    val canShowOffer: Boolean,
)

@Serializable
internal data class ScreenPayload(val screen: String)

@Serializable
internal data class ScreenResultMessage(val screen: String, val result: String, val error: BridgeErrorResponse?)

@Serializable
internal data class InGameRewardGrantMessage(val id: String, val timestamp: String, val rewards: List<BridgeInGameRewardResponse>)

@Serializable
internal data class TaskCompletionDto(val id: String, val task: CompletedTaskDto)

@Serializable
data class CompletedTaskDto(val task: TaskDto, val completedAt: String, val actualReward: MoneyAmount)

@Serializable
data class TaskDto(
    val id: String,
    val kind: String,
    val title: String,
    val reward: MoneyAmount,
    @Serializable(with = BridgeTaskProgressResponseSerializer::class) val progress: BridgeTaskProgressResponse? = null,
    val rewardDropsAt: String? = null,
)

/**
 * These are aliases only: a pending and an expired reward share TaskDto's shape, and the compiler
 * will not tell them apart.
 */
typealias PendingReward = TaskDto
typealias ExpiredReward = TaskDto
typealias CompletedReward = CompletedTaskDto
typealias MoneyAmount = BridgeRewardPointsResponse

/** An amount in a currency; the amount is a decimal string, kept exact. */
@Serializable
data class Money(val amount: String, val currency: String)

@Serializable
internal data class LinkCompletedMessage(val linkedAt: String)

@Serializable
internal data class NotificationDto(
    val id: String,
    val title: String,
    val body: String,
    val timestamp: String,
    val display: String,
    val iconUrl: String? = null,
)

/**
 * toPlainString keeps the decimal out of exponent form, so an amount of 1E+3 travels as "1000";
 * coins pass through unchanged.
 */
fun GartelorRewardPoints.toBridgeCash(): MoneyAmount = BridgeRewardPointsResponse(
    coins,
    Money(inPlayerCurrency.amount.toPlainString(), inPlayerCurrency.currency),
    Money(inUsd.amount.toPlainString(), inUsd.currency),
)

fun GartelorTask.toBridgeTask(): TaskDto = TaskDto(
    id, kind, title, reward.toBridgeCash(),
    progress?.let { BridgeTaskProgressResponse(it.value, it.target) }, rewardDropsAt,
)

internal fun GartelorNotification.toBridgeNotification() =
    NotificationDto(id, title, body, timestamp, display.value, iconUrl)

internal typealias LogEntry = BridgeLogPayload

/** Sends each log line to the engine as OnNativeLog. */
internal object DefaultLogSink : (LogEntry) -> Unit {
    override fun invoke(entry: LogEntry) {
        if (GartelorBridge.playerTearingDown) return
        // Any failure to encode or deliver is swallowed, so logging never throws into its caller;
        // that line is lost.
        runCatching {
            GartelorBridge.deliverToUnity("OnNativeLog", JsonConfig.json.encodeToString(BridgeLogPayload.serializer(), entry))
        }
    }
}

/** The bridge's logger: each line with its level name and a UTC timestamp, to [sink]. */
internal class BridgeLogger(private val sink: (LogEntry) -> Any?) : GartelorLogger {
    override fun log(level: GartelorLogLevel, tag: String, message: String) {
        // A new formatter is made per call, because SimpleDateFormat keeps mutable state and is
        // not thread-safe to share.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The pattern writes a literal Z, so the formatter must be in UTC for the time to match
        // it.
        format.timeZone = TimeZone.getTimeZone("UTC")
        sink(LogEntry(level.name.lowercase(), tag, message, format.format(Date())))
    }
}

/** Logs "[prefix][error]" at ERROR. */
fun logBridgeFailure(prefix: String, error: Throwable, logger: GartelorLogger?, tag: String) {
    // Concatenation uses the throwable's toString, so the prefix "load: " and an IOException with
    // message "timeout" log "load: java.io.IOException: timeout".
    error(logger, tag, prefix + error)
}
