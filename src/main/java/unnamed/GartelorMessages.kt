package unnamed

import co.gartelor.sdk.api.GartelorBalanceChange
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.api.GartelorMoney
import co.gartelor.sdk.api.GartelorNotification
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.GartelorRewardPoints
import co.gartelor.sdk.api.GartelorScreen
import co.gartelor.sdk.api.GartelorTaskCompletion
import co.gartelor.sdk.api.GartelorTaskProgress
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Currency
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.putJsonArray

// The message stream: GET /link-account/messages and what it carries.

/** The messages endpoint of the backend. */
internal class ApiClient(private val client: HttpClient, private val baseUrl: String) {
    /** The poller whose disabled features the parser reads; set once both exist. */
    lateinit var poller: MessagePoller

    /** Messages after [token] (all of them without one), with the next token. */
    suspend fun fetchMessages(token: String?): PollResult {
        // Encoding keeps cursor characters such as & or = from splitting the query.
        val query = if (token != null) "?after=" + URLEncoder.encode(token, "UTF-8") else ""
        return client.send(baseUrl, "/link-account/messages$query", HttpMethod.GET, parse = EventParser(poller, 0)) as PollResult
    }

    companion object {
        val JSON = HttpClient.json
    }
}

/** The messages answer: the events, in order, and the token to ask after next. */
@Serializable
data class EventEnvelope(
    @SerialName("events") val elements: JsonArray = JsonArray(emptyList()),
    val token: String? = null,
)

/** One parsed messages answer. */
data class PollResult(
    val notifications: List<GartelorNotification>,
    val rewardGrants: List<GartelorInGameRewardGrant>,
    val progresses: List<GartelorProgress>,
    val taskCompletions: List<GartelorTaskCompletion>,
    val balanceChanges: List<GartelorBalanceChange>,
    val token: String?,
    val unsupported: List<UnsupportedReason>,
    /** Player currencies this SDK could not show, replaced by USD. */
    val collected: Set<String>,
)

/** Why a message was dropped. */
sealed class UnsupportedReason

internal data class UnknownType(val type: String) : UnsupportedReason()

internal data class ParseFailure(val type: String?) : UnsupportedReason()

internal object NotificationsUnsupported : UnsupportedReason()

/** One message as read from the wire. */
internal sealed class WireEvent

internal data class NotificationEvent(val value: GartelorNotification) : WireEvent()

internal data class RewardGrantEvent(val value: GartelorInGameRewardGrant) : WireEvent()

internal data class ProgressEvent(val value: ProgressWire) : WireEvent()

internal data class TaskCompletedEvent(val value: TaskCompletedWire) : WireEvent()

internal data class BalanceChangedEvent(val value: BalanceChangedWire) : WireEvent()

internal data class Unsupported(val reason: UnsupportedReason) : WireEvent()

data class TaskInfo(
    val id: String,
    val kind: String,
    val title: String,
    val reward: RewardPoints,
    val progress: GartelorTaskProgress?,
    val rewardDropsAt: String?,
)

internal data class ProgressWire(
    val id: String,
    val timestamp: String,
    val username: String?,
    val balance: RewardPoints,
    val earned: RewardPoints,
    val pending: List<TaskInfo>,
    val completed: List<CompletedTaskWire>,
    val expired: List<TaskInfo>,
)

internal data class TaskCompletedWire(val id: String, val task: CompletedTaskWire)

/** Field readers for message objects; a missing or mistyped field reads as null. */
internal object RewardJsonParser {
    /** Action types a notification may carry: each opens one of the SDK's screens. */
    val SUPPORTED_ACTIONS: Set<String> = GartelorScreen.entries.map { it.value }.toSet()

    fun getString(key: String, obj: JsonObject): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    fun getDouble(key: String, obj: JsonObject): Double? =
        (obj[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

    /** `{"coins": long, "inPlayerCurrency": money, "inUsd": money}`. */
    fun parseCoins(obj: JsonObject): RewardPoints? {
        val coins = (obj["coins"] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: return null
        val inPlayerCurrency = parseMoney(obj["inPlayerCurrency"]) ?: return null
        val inUsd = parseMoney(obj["inUsd"]) ?: return null
        return RewardPoints(coins, inPlayerCurrency, inUsd)
    }

    /** `{"amount": number or numeric string, "currency": code}`. */
    private fun parseMoney(element: JsonElement?): GartelorMoney? {
        val obj = element as? JsonObject ?: return null
        val amount = (obj["amount"] as? JsonPrimitive)?.content?.toBigDecimalOrNull() ?: return null
        val currency = getString("currency", obj) ?: return null
        return GartelorMoney(amount, currency)
    }

    /** `{"id", "kind", "title", "reward": coins, "progress": {"value","target"}?, "rewardDropsAt"?}`. */
    fun parseTask(obj: JsonObject): TaskInfo? {
        val id = getString("id", obj) ?: return null
        val kind = getString("kind", obj) ?: return null
        val title = getString("title", obj) ?: return null
        val reward = (obj["reward"] as? JsonObject)?.let { parseCoins(it) } ?: return null
        val progress = when (val p = obj["progress"]) {
            null, JsonNull -> null
            is JsonObject -> {
                val value = (p["value"] as? JsonPrimitive)?.longOrNull ?: return null
                val target = (p["target"] as? JsonPrimitive)?.longOrNull ?: return null
                GartelorTaskProgress(value, target)
            }
            else -> return null
        }
        return TaskInfo(id, kind, title, reward, progress, getString("rewardDropsAt", obj))
    }

    /** The array under [key]; null when it is missing, not an array or holds a bad task. */
    fun parseTasks(key: String, obj: JsonObject): List<TaskInfo>? {
        val array = obj[key] as? JsonArray ?: return null
        return array.map { (it as? JsonObject)?.let(::parseTask) ?: return null }
    }
}

/**
 * Turns wire reward points into the public model. A player currency this SDK does not know is
 * shown as its USD value and collected (at most [max] codes) for telemetry.
 */
internal class RewardPointsConverter(private val max: Int) {
    val collected = LinkedHashSet<String>()

    fun convert(points: RewardPoints): GartelorRewardPoints {
        val usd = points.inUsd.copy(currency = "USD")
        val currency = points.inPlayerCurrency.currency
        val supported = currency in RewardCurrencies.allowedRewardsCurrencies
        if (!supported && collected.size < max) collected.add(currency)
        return GartelorRewardPoints(points.coins, if (supported) points.inPlayerCurrency else usd, usd)
    }
}

internal object RewardCurrencies {
    /** The ISO 4217 codes the platform knows. */
    val allowedRewardsCurrencies: Set<String> by lazy { Currency.getAvailableCurrencies().map { it.currencyCode }.toSet() }
}

/** A message timestamp as an instant; null when it is not ISO-8601. */
fun normalizeTimestamp(timestamp: String): Instant? =
    runCatching { OffsetDateTime.parse(timestamp).toInstant() }.getOrNull()

/** Notifications that reached the host. */
class NotificationReceipt(val ids: List<String>) : Event("link_notifications_receive") {
    override fun toJson(): JsonObject = buildJsonObject { putJsonArray("notification_ids") { ids.forEach { add(it) } } }
}

/** Player currencies shown as USD. */
class UnsupportedCurrencyEvent(val currencies: List<String>) : Event("link_unsupported_currency") {
    override fun toJson(): JsonObject = buildJsonObject { putJsonArray("currencies") { currencies.forEach { add(it) } } }
}

/** Message kinds dropped for the first time. */
class DropTelemetryEvent(val unknown: List<String>, val actions: List<String>, val malformed: List<String>) :
    Event("link_messages_dropped") {
    override fun toJson(): JsonObject = buildJsonObject {
        putJsonArray("unknown_types") { unknown.forEach { add(it) } }
        putJsonArray("unsupported_actions") { actions.forEach { add(it) } }
        putJsonArray("malformed_types") { malformed.forEach { add(it) } }
    }
}
