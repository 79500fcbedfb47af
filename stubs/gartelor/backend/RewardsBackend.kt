// Stand-in for the rewards backend of the co.gartelor SDK (a server that can't be had): a small
// local HTTP server on 127.0.0.1 with its state in memory, per integration key and user. It serves
// the remote config and the user's status, the linking, Reward Hub and Offer pages, the message
// stream, and keeps the tracking events the SDK posts. Tests and the host example drive it
// through its methods (link a user, queue a message, change config or status).
package gartelor.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class RewardsBackend : AutoCloseable {
    private class User(val key: String, val id: String) {
        var linkedAt: String? = null
        var accountId: String? = null
        var status: JsonObject? = null
        val messages = mutableListOf<JsonObject>()
        val events = mutableListOf<JsonObject>()
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val users = ConcurrentHashMap<String, User>()
    private val configs = ConcurrentHashMap<String, JsonObject>()
    private val refusals = ConcurrentHashMap<String, Int>()
    private val answers = AtomicLong()
    private val messageIds = AtomicLong()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            try {
                exchange.use { handle(it) }
            } catch (e: Exception) {
                System.err.println("rewards backend: $e")
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun user(key: String, id: String) = users.getOrPut("$key/$id") { User(key, id) }

    // --- what tests and the host example do ---

    /** The remote config for [key], as sent by GET /link-account/config. */
    fun setConfig(key: String, config: JsonObject) { configs[key] = config }

    /** Makes the config of [key] answer with [status] (0 answers again). */
    fun refuseConfig(key: String, status: Int) { if (status == 0) refusals.remove(key) else refusals[key] = status }

    /** Marks the user linked, as finishing the linking page does. */
    fun link(key: String, id: String, accountId: String? = null): String = synchronized(this) {
        val user = user(key, id)
        user.linkedAt = user.linkedAt ?: Instant.now().toString()
        user.accountId = accountId ?: user.accountId
        user.linkedAt!!
    }

    /** Replaces the computed status, e.g. `{"status":"blocked","reason":"banned"}`; null restores it. */
    fun setStatus(key: String, id: String, status: JsonObject?) = synchronized(this) { user(key, id).status = status }

    /** Queues a message for the user; a missing id or timestamp is filled in. Returns the message. */
    fun queueMessage(key: String, id: String, message: JsonObject): JsonObject = synchronized(this) {
        val filled = JsonObject(
            message + listOfNotNull(
                ("id" to JsonPrimitive("m${messageIds.incrementAndGet()}")).takeIf { "id" !in message },
                ("timestamp" to JsonPrimitive(Instant.now().toString())).takeIf { "timestamp" !in message },
            ),
        )
        user(key, id).messages.add(filled)
        filled
    }

    /** The tracking events the SDK sent for the user, oldest first. */
    fun events(key: String, id: String): List<JsonObject> = synchronized(this) { user(key, id).events.toList() }

    fun userNames(): List<String> = users.keys().toList().sorted()

    /** Host commands: `name args` of the methods above; answers one line. */
    fun command(name: String, args: String): String {
        val parts = args.trim().split(Regex("\\s+"), limit = 3)
        fun json(i: Int) = Json.parseToJsonElement(args.trim().split(Regex("\\s+"), limit = i + 1)[i]).jsonObject
        return when (name) {
            "url" -> url
            "users" -> userNames().joinToString(" ")
            "link" -> "linked ${parts[0]}/${parts[1]} at ${link(parts[0], parts[1])}"
            "message" -> "queued ${queueMessage(parts[0], parts[1], json(2))}"
            "status" -> { setStatus(parts[0], parts[1], parts.getOrNull(2)?.let { json(2) }); "status set" }
            "config" -> { setConfig(parts[0], json(1)); "config set" }
            "refuse" -> { refuseConfig(parts[0], parts[1].toInt()); "config answers ${parts[1]}" }
            "events" -> events(parts[0], parts[1]).joinToString(" ") { it["name"]!!.jsonPrimitive.content }
            else -> error("unknown backend command $name")
        }
    }

    // --- the HTTP side ---

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = parseQuery(exchange.requestURI.rawQuery)
        when (path) {
            "/link", "/hub", "/offer" -> page(exchange, path, query)
            else -> api(exchange, path, query)
        }
    }

    private fun api(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val headers = exchange.requestHeaders
        val key = headers.getFirst("X-Integration-Key")?.takeIf { it.isNotBlank() }
            ?: return fail(exchange, 401, "Missing integration key")
        if (path == "/link-account/config") {
            refusals[key]?.let { return fail(exchange, it, "Config refused for $key") }
            return answer(exchange, 200, configs[key] ?: JsonObject(emptyMap()))
        }
        val id = listOf("X-Gaid", "X-Asid", "X-Adid", "X-Afid", "X-Tjid", "X-Oaid", "X-Alid")
            .firstNotNullOfOrNull { headers.getFirst(it)?.takeIf(String::isNotBlank) }
            ?: return fail(exchange, 400, "No user identifier")
        synchronized(this) {
            val user = user(key, id)
            when (path) {
                "/link-account/state" -> answer(exchange, 200, status(user))
                "/link-account/messages" -> {
                    if (user.linkedAt == null) return fail(exchange, 403, "User is not linked")
                    val after = query["after"]?.toIntOrNull() ?: 0
                    if (after !in 0..user.messages.size) return fail(exchange, 400, "Unknown token")
                    answer(exchange, 200, buildJsonObject {
                        put("events", JsonArray(user.messages.drop(after)))
                        put("token", user.messages.size.toString())
                    })
                }
                "/link-account/user-events" -> {
                    if (exchange.requestMethod != "POST") return fail(exchange, 405, "POST only")
                    val body = Json.parseToJsonElement(exchange.requestBody.reader().readText()).jsonObject
                    val events = body["events"]?.jsonArray?.map { it.jsonObject }.orEmpty()
                    user.events.addAll(events)
                    answer(exchange, 200, buildJsonObject { put("received", events.size) })
                }
                else -> fail(exchange, 404, "Not found")
            }
        }
    }

    private fun status(user: User): JsonObject {
        val p = answers.incrementAndGet().toString().padStart(12, '0')
        val u = "${user.key}/${user.id}"
        val computed = when {
            user.status != null -> user.status!!
            user.linkedAt != null -> buildJsonObject {
                put("status", "linked")
                put("linkedAt", user.linkedAt)
                put("canShowRewardHub", true)
                put("canShowOffer", true)
                put("rewardHubUrl", "$url/hub?u=$u")
                put("offerUrl", "$url/offer?u=$u")
            }
            else -> buildJsonObject {
                put("status", "eligible")
                put("canShowLink", true)
                put("linkingUrl", "$url/link?u=$u")
            }
        }
        // A status set from outside may carry its own p, e.g. one older than the last answer.
        return if ("p" in computed) computed else JsonObject(computed + ("p" to JsonPrimitive(p)))
    }

    /** The web pages; opening the linking page links the user. */
    private fun page(exchange: HttpExchange, path: String, query: Map<String, String>) {
        val (key, id) = query["u"]?.split('/', limit = 2)?.takeIf { it.size == 2 }
            ?: return fail(exchange, 400, "Unknown user")
        val text = when (path) {
            "/link" -> "Linked at ${link(key, id, query["account_id"])}"
            "/hub" -> "Reward Hub of $id"
            else -> "Offer for $id"
        }
        val bytes = "<html><body><p>$text</p><button onclick=\"GartelorLink.complete()\">Done</button></body></html>"
            .toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun answer(exchange: HttpExchange, code: Int, body: JsonObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun fail(exchange: HttpExchange, code: Int, message: String) = answer(exchange, code, buildJsonObject {
        put("statusCode", code)
        put("timestamp", Instant.now().toString())
        put("path", exchange.requestURI.path)
        put("message", message)
        put("errors", buildJsonArray {})
    })

    private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
}
