/*
 * Turns a poll response JSON string into a PollResult. Each element of the envelope is dispatched
 * on its "type" field to a per-type parser, which returns either a wire or SDK value or
 * Unsupported with a reason. Progress, task completion and balance values are then mapped to the
 * public Gartelor types through one RewardPointsConverter shared by the whole response. That
 * converter's collected values are copied into the result only after every event is handled. A
 * malformed event never aborts the parse; it only adds an entry to the unsupported list.
 */
package unnamed

import co.gartelor.sdk.api.GartelorBalanceChange
import co.gartelor.sdk.api.GartelorCompletedTask
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorInGameReward
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.api.GartelorNotification
import co.gartelor.sdk.api.GartelorNotificationDisplay
import co.gartelor.sdk.api.GartelorProgress
import co.gartelor.sdk.api.GartelorTask
import co.gartelor.sdk.api.GartelorTaskCompletion
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Can be called as a plain (Any?) -> Any? function. config supplies the disabled feature set, and
 * mode selects what invoke does.
 */
internal class EventParser(
    private val config: MessagePoller,
    private val mode: Int,
) : (Any?) -> Any? {

    // Mode 0 parses a poll response; it is the only mode of this SDK.
    override fun invoke(input: Any?): Any? = when (mode) {
        // Casts throw ClassCastException on the wrong input type.
        0 -> parse(input as String)
        else -> throw UnsupportedOperationException("EventParser mode $mode")
    }

    private fun parse(json: String): PollResult {
        val envelope = ApiClient.JSON.decodeFromString<EventEnvelope>(json)
        // True when NOTIFICATIONS is listed in config.disabledFeatures. When it is true,
        // parseNotification turns every notification event into NotificationsUnsupported without
        // reading any of its fields.
        val notificationsEnabled = GartelorFeature.NOTIFICATIONS in config.disabledFeatures

        val notifications             = mutableListOf<GartelorNotification>()
        val rewardGrants              = mutableListOf<GartelorInGameRewardGrant>()
        val progresses                = mutableListOf<GartelorProgress>()
        val taskCompletions           = mutableListOf<GartelorTaskCompletion>()
        val balanceChanges            = mutableListOf<GartelorBalanceChange>()
        val unsupported               = mutableListOf<UnsupportedReason>()
        // One converter serves all events of this response, and collected is read from it only
        // after every convert call of this parse has run. The argument 10 is passed through as it
        // stands.
        val converter                 = RewardPointsConverter(10)

        for (event in envelope.elements) {
            // Elements that are not JSON objects get ParseFailure(null), because there is no type
            // to report. parseEvent itself always returns a value, so the elvis covers only that
            // case.
            val wire = (event as? JsonObject)?.let { parseEvent(it, notificationsEnabled) }
                ?: Unsupported(ParseFailure(null))
            // Each list keeps the order in which its events appear in elements.
            when (wire) {
                is NotificationEvent         -> notifications.add(wire.value)
                is RewardGrantEvent          -> rewardGrants.add(wire.value)
                is ProgressEvent             -> progresses.add(wire.value.toGartelorProgress(converter))
                is TaskCompletedEvent        -> taskCompletions.add(wire.value.toGartelorTaskCompletion(converter))
                is BalanceChangedEvent       -> balanceChanges.add(wire.value.toGartelorBalanceChange(converter))
                is Unsupported               -> unsupported.add(wire.reason)
            }
        }

        return PollResult(
            notifications  = notifications,
            rewardGrants   = rewardGrants,
            progresses     = progresses,
            taskCompletions= taskCompletions,
            balanceChanges = balanceChanges,
            token          = envelope.token,
            unsupported    = unsupported,
            collected      = converter.collected.toSet(),
        )
    }

    /**
     * When getString finds no type, the reason carries null. An unknown type such as "foo" yields
     * UnknownType("foo"), which keeps the type string for the caller.
     */
    private fun parseEvent(obj: JsonObject, notificationsEnabled: Boolean): WireEvent {
        val type = RewardJsonParser.getString("type", obj)
            ?: return Unsupported(ParseFailure(null))
        return when (type) {
            "progress" -> parseProgress(obj, type)
            "taskCompleted" -> parseTaskCompleted(obj, type)
            "notification" -> parseNotification(obj, notificationsEnabled)
            "inGameRewardGrant" -> parseRewardGrant(obj, type)
            "balanceChanged" -> parseBalanceChanged(obj, type)
            else -> Unsupported(UnknownType(type))
        }
    }

    /**
     * Requires an id, a timestamp and a JSON array of rewards, and timestamp is looked up only
     * once id is present. Any missing part gives ParseFailure carrying the event type.
     */
    private fun parseRewardGrant(obj: JsonObject, type: String): WireEvent {
        val id = RewardJsonParser.getString("id", obj)
        val timestamp = if (id != null) RewardJsonParser.getString("timestamp", obj) else null
        val grant = if (id != null && timestamp != null) {
            val rewardsElement = obj["rewards"]
            if (rewardsElement !is JsonArray) {
                null
            } else {
                val rewards = parseRewards(rewardsElement)
                if (rewards == null) null else GartelorInGameRewardGrant(
                    id = id,
                    timestamp = timestamp,
                    rewards = rewards
                )
            }
        } else {
            null
        }
        val value = grant
        return when {
            value != null -> RewardGrantEvent(value)
            else          -> Unsupported(ParseFailure(type))
        }
    }

    /**
     * All or nothing: one element that is not an object, or that lacks amount or code, voids the
     * whole list. For example, [{amount 5, code a}, {code b}] gives null. An empty array also
     * gives null, so a grant must carry at least one reward.
     */
    private fun parseRewards(array: JsonArray): List<GartelorInGameReward>? {
        val rewards = ArrayList<GartelorInGameReward>(array.size)
        for (element in array) {
            val obj = element as? JsonObject ?: return null
            val amount = RewardJsonParser.getDouble("amount", obj) ?: return null
            val code = RewardJsonParser.getString("code", obj) ?: return null
            rewards.add(GartelorInGameReward(amount = amount, code = code))
        }
        return if (rewards.isEmpty()) null else rewards
    }

    /**
     * Requires id and timestamp before buildProgress checks the body. Any null along the way
     * becomes ParseFailure("progress").
     */
    private fun parseProgress(obj: JsonObject, type: String): WireEvent {
        val id = RewardJsonParser.getString("id", obj)
        val timestamp = if (id != null) RewardJsonParser.getString("timestamp", obj) else null
        val wire = if (id != null && timestamp != null) buildProgress(id, timestamp, obj) else null
        val value = wire
        return when {
            value != null -> ProgressEvent(value)
            else          -> Unsupported(ParseFailure(type))
        }
    }

    /**
     * Fields are checked in order, and the first failure returns null. Balance, earned, pending
     * and expired are required, while completed may be absent.
     */
    private fun buildProgress(id: String, timestamp: String, obj: JsonObject): ProgressWire? {
        val balanceObj = obj["balance"] as? JsonObject ?: return null
        val balance    = RewardJsonParser.parseCoins(balanceObj) ?: return null
        val earnedObj  = obj["earned"] as? JsonObject ?: return null
        val earned     = RewardJsonParser.parseCoins(earnedObj) ?: return null
        val pending    = RewardJsonParser.parseTasks("pending", obj) ?: return null
        // An array must parse completely. An absent key or a JSON null means no completed tasks,
        // and any other JSON value rejects the whole event.
        val completed  = when (val c = obj["completed"]) {
            is JsonArray -> parseCompletedList(c) ?: return null
            null, is JsonNull -> emptyList()
            else -> return null
        }
        val expired    = RewardJsonParser.parseTasks("expired", obj) ?: return null
        // A username of zero length is treated the same as a missing one.
        val username   = RewardJsonParser.getString("username", obj)?.takeIf { it.isNotEmpty() }
        return ProgressWire(
            id          = id,
            timestamp   = timestamp,
            username    = username,
            balance     = balance,
            earned      = earned,
            pending     = pending,
            completed   = completed,
            expired     = expired,
        )
    }

    /**
     * Unlike parseRewards, an empty array is accepted and yields an empty list. However, one bad
     * element, for example one lacking completedAt or actualReward, rejects the list and with it
     * the whole progress event.
     */
    private fun parseCompletedList(array: JsonArray): List<CompletedTaskWire>? {
        val list = ArrayList<CompletedTaskWire>(array.size)
        for (element in array) {
            val obj         = element as? JsonObject ?: return null
            val task        = RewardJsonParser.parseTask(obj) ?: return null
            val completedAt = RewardJsonParser.getString("completedAt", obj) ?: return null
            val actualObj   = obj["actualReward"] as? JsonObject ?: return null
            val actual      = RewardJsonParser.parseCoins(actualObj) ?: return null
            list.add(CompletedTaskWire(task, completedAt, actual))
        }
        return list
    }

    /**
     * No timestamp is required for this event; only an id and a valid nested task are needed.
     */
    private fun parseTaskCompleted(obj: JsonObject, type: String): WireEvent {
        val id = RewardJsonParser.getString("id", obj)
        val wire = if (id != null) buildTaskCompleted(id, obj) else null
        val value = wire
        return when {
            value != null -> TaskCompletedEvent(value)
            else          -> Unsupported(ParseFailure(type))
        }
    }

    private fun buildTaskCompleted(id: String, obj: JsonObject): TaskCompletedWire? {
        val taskObj = obj["task"] as? JsonObject ?: return null
        val task    = RewardJsonParser.parseTask(taskObj) ?: return null
        // completedAt and actualReward are read from the nested task object, next to the task's
        // own fields, not from the event's top level.
        val completedAt = RewardJsonParser.getString("completedAt", taskObj) ?: return null
        val actualObj   = taskObj["actualReward"] as? JsonObject ?: return null
        val actual      = RewardJsonParser.parseCoins(actualObj) ?: return null
        return TaskCompletedWire(id, CompletedTaskWire(task, completedAt, actual))
    }

    /**
     * Checks run in a fixed order: the feature flag, then the action, then the required fields. As
     * a result, an event with an unsupported action is reported as UnsupportedAction even if its
     * id or title is also missing.
     */
    private fun parseNotification(obj: JsonObject, notificationsEnabled: Boolean): WireEvent {
        if (notificationsEnabled)
            return Unsupported(NotificationsUnsupported)
        val action = obj["action"]
        val unsupportedAction = when {
            // No action, or an explicit JSON null, is allowed. An action that is not an object or
            // has no type is reported as "unreadable", and a type outside SUPPORTED_ACTIONS is
            // reported under its own name.
            action == null || action is JsonNull -> null
            else -> {
                val actionObj = action as? JsonObject
                val actionType = actionObj?.let { RewardJsonParser.getString("type", it) }
                when {
                    actionObj == null || actionType == null -> "unreadable"
                    actionType in RewardJsonParser.SUPPORTED_ACTIONS -> null
                    else -> actionType
                }
            }
        }
        if (unsupportedAction != null) return Unsupported(UnsupportedAction(unsupportedAction))

        val id        = RewardJsonParser.getString("id", obj)
        val title     = RewardJsonParser.getString("title", obj)
        val body      = RewardJsonParser.getString("body", obj)
        val timestamp = RewardJsonParser.getString("timestamp", obj)
        if (id == null || title == null || body == null || timestamp == null)
            // The reason names the notification type as a literal, because this parser receives no
            // type argument.
            return Unsupported(ParseFailure("notification"))
        // display and iconUrl are optional: they are read but never cause a rejection.
        return NotificationEvent(
            GartelorNotification(
                id         = id,
                title      = title,
                body       = body,
                timestamp  = timestamp,
                display    = GartelorNotificationDisplay.fromString(RewardJsonParser.getString("display", obj)),
                iconUrl    = RewardJsonParser.getString("iconUrl", obj),
            )
        )
    }

    /**
     * Needs only an id plus balance and change coin objects; no timestamp is read.
     */
    private fun parseBalanceChanged(obj: JsonObject, type: String): WireEvent {
        val id = RewardJsonParser.getString("id", obj)
        val wire = if (id != null) buildBalance(id, obj) else null
        val value = wire
        return when {
            value != null -> BalanceChangedEvent(value)
            else          -> Unsupported(ParseFailure(type))
        }
    }

    private fun buildBalance(id: String, obj: JsonObject): BalanceChangedWire? {
        val balanceObj = obj["balance"] as? JsonObject ?: return null
        val balance    = RewardJsonParser.parseCoins(balanceObj) ?: return null
        val changeObj  = obj["change"] as? JsonObject ?: return null
        val change     = RewardJsonParser.parseCoins(changeObj) ?: return null
        return BalanceChangedWire(id, balance, change)
    }

    /**
     * Every coin amount in the mappings below goes through the shared converter, and each list
     * mapping keeps the wire order.
     */
    private fun TaskInfo.toGartelorTask(converter: RewardPointsConverter) = GartelorTask(
        id            = id,
        kind          = kind,
        title         = title,
        reward        = converter.convert(reward),
        progress      = progress,
        rewardDropsAt = rewardDropsAt,
    )

    private fun CompletedTaskWire.toGartelorCompletedTask(converter: RewardPointsConverter) = GartelorCompletedTask(
        task         = task.toGartelorTask(converter),
        completedAt  = completedAt,
        actualReward = converter.convert(actualReward),
    )

    private fun ProgressWire.toGartelorProgress(converter: RewardPointsConverter) = GartelorProgress(
        id          = id,
        timestamp   = timestamp,
        username    = username,
        balance     = converter.convert(balance),
        earned      = converter.convert(earned),
        pending     = pending.map { it.toGartelorTask(converter) },
        completed   = completed.map { it.toGartelorCompletedTask(converter) },
        expired     = expired.map { it.toGartelorTask(converter) },
    )

    private fun TaskCompletedWire.toGartelorTaskCompletion(converter: RewardPointsConverter) = GartelorTaskCompletion(
        id   = id,
        task = task.toGartelorCompletedTask(converter),
    )

    private fun BalanceChangedWire.toGartelorBalanceChange(converter: RewardPointsConverter) = GartelorBalanceChange(
        id      = id,
        balance = converter.convert(balance),
        change  = converter.convert(change),
    )
}
