// Stand-in for the mediation SDK's backend (the CloudX config, metrics and events servers): a
// local HTTP server on a free loopback port, holding its apps in memory. The config endpoint
// answers from the app key in the request and the ad units, bidders and mediators held for it; the
// metrics and events endpoints keep what they are sent. The auction endpoint answers a bid request
// with the bids held for its ad unit, best price first, or with no content when it holds none; a
// bid's markup may name the backend as {backend}. /media/<n> serves n bytes of video; /track keeps
// each tracking hit.
package cloudx.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class MediationBackend : AutoCloseable {

    /** One app: what its config is made from. Each change gives the config a new revision. */
    class App(val appKey: String) {
        val adUnits = LinkedHashMap<String, JSONObject>()
        val bidders = LinkedHashMap<String, JSONObject>()
        val mediators = LinkedHashMap<String, JSONObject>()
        val deviceConfig = JSONObject().put("cachedInitEnabled", true)
        /** Bids by ad unit id, as a host command or a test deposited them. */
        val bids = LinkedHashMap<String, MutableList<JSONObject>>()
        @Volatile var enabled = true
        @Volatile var revision = 1L
        @Volatile var metricsIntervalSeconds = 60L
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val apps = ConcurrentHashMap<String, App>()

    /** Every config request as sent, metrics body and event line as received. */
    val configRequests = CopyOnWriteArrayList<JSONObject>()
    val metrics = CopyOnWriteArrayList<JSONObject>()
    val events = CopyOnWriteArrayList<JSONObject>()
    val auctions = CopyOnWriteArrayList<JSONObject>()
    val trackingHits = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"
    val configUrl: String get() = "$url/config"

    /** Metric names the SDK is told to send. */
    val metricNames = listOf(
        "adapterInit", "adapterInitAll", "adapterInitSoftTimeout", "mediatorInit", "mediatorInitAll",
        "mediatorDiscoveryFailure", "adExpired", "adapterLoad", "bidOutcome", "bidderRenderFailure", "bannerRefresh",
        "fullscreenShow", "preloadSkipped", "preloadStarted", "preloadCommitted", "preloadExpiredUnused", "preloadDisabled",
        "fillAdopted", "fillDeposited", "fillExpiredUncommitted", "renderer",
    )

    init {
        server.createContext("/config") { exchange -> respond(exchange) { config(exchange) } }
        server.createContext("/auction") { exchange -> respond(exchange) { auction(exchange) } }
        server.createContext("/track") { exchange ->
            trackingHits.add(exchange.requestURI.rawQuery.orEmpty())
            respond(exchange) { 200 to "" }
        }
        server.createContext("/media/") { exchange ->
            val size = exchange.requestURI.path.removePrefix("/media/").toIntOrNull() ?: 0
            exchange.responseHeaders.add("Content-Type", "video/mp4")
            exchange.sendResponseHeaders(200, size.toLong())
            exchange.responseBody.use { it.write(ByteArray(size) { i -> (i % 251).toByte() }) }
        }
        server.createContext("/metrics") { exchange ->
            respond(exchange) { metrics.add(JSONObject(body(exchange))); 200 to "{}" }
        }
        server.createContext("/events") { exchange ->
            respond(exchange) {
                body(exchange).lines().filter { it.isNotBlank() }.forEach { events.add(JSONObject(it)) }
                200 to "{}"
            }
        }
        server.start()
    }

    fun app(appKey: String): App = apps.getOrPut(appKey) { App(appKey) }

    fun addAdUnit(appKey: String, id: String, type: String, fields: JSONObject = JSONObject()) = change(appKey) {
        it.adUnits[id] = fields.put("id", id).put("type", type).put("name", fields.optString("name", id))
    }

    fun addBidder(appKey: String, network: String, initData: JSONObject = JSONObject(), fields: JSONObject = JSONObject()) =
        change(appKey) { it.bidders[network] = fields.put("network", network).put("initData", initData) }

    fun addMediator(appKey: String, name: String, hardInitTimeoutMs: Long? = null) = change(appKey) {
        it.mediators[name] = JSONObject().put("mediatorName", name).put("hardInitTimeoutMs", hardInitTimeoutMs)
    }

    /** A bid the auction answers for [adUnitId]; [fields] may carry adm, creativeType, ttlSeconds, ext ... */
    fun addBid(appKey: String, adUnitId: String, network: String, price: Double, fields: JSONObject = JSONObject()) {
        val app = app(appKey)
        synchronized(app) { app.bids.getOrPut(adUnitId) { mutableListOf() }.add(fields.put("network", network).put("price", price)) }
    }

    fun clearBids(appKey: String, adUnitId: String) {
        val app = app(appKey)
        synchronized(app) { app.bids.remove(adUnitId) }
    }

    /** Traffic control: a disabled app's config request is answered 204, which turns the SDK off. */
    fun setEnabled(appKey: String, enabled: Boolean) = change(appKey) { it.enabled = enabled }

    private fun change(appKey: String, block: (App) -> Unit) {
        val app = app(appKey)
        synchronized(app) {
            block(app)
            app.revision++
        }
    }

    private fun config(exchange: HttpExchange): Pair<Int, String> {
        if (exchange.requestMethod != "POST") return 405 to """{"error":"POST only"}"""
        val appKey = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val app = appKey?.let { apps[it] } ?: return 401 to """{"error":"unknown app key"}"""
        val request = JSONObject(body(exchange))
        if (!request.has("id") || request.optJSONObject("sdk") == null) return 400 to """{"error":"id and sdk required"}"""
        configRequests.add(request)
        if (!app.enabled) return 204 to ""
        return 200 to synchronized(app) {
            JSONObject()
                .put("serverTimeMs", System.currentTimeMillis())
                .put("configRevision", app.revision)
                .put("accountId", "acct-${app.appKey}")
                .put("accountName", app.appKey)
                .put("testMode", request.optBoolean("forceTestMode", false))
                .put("deviceConfig", app.deviceConfig)
                .put("bidders", JSONArray(app.bidders.values))
                .put("mediators", JSONArray(app.mediators.values))
                .put("adUnits", JSONArray(app.adUnits.values))
                .put("auctionEndpointUrl", "$url/auction")
                .put("eventsEndpointUrl", "$url/events")
                .put("metrics", JSONObject()
                    .put("endpointUrl", "$url/metrics")
                    .put("sendIntervalSeconds", app.metricsIntervalSeconds)
                    .put("metrics", JSONObject().also { names -> metricNames.forEach { names.put(it, JSONObject().put("sampleRate", 1.0)) } }))
                .put("configTelemetryPayload", "app=${app.appKey};revision=${app.revision}")
                .toString()
        }
    }

    private fun auction(exchange: HttpExchange): Pair<Int, String> {
        val appKey = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val app = appKey?.let { apps[it] } ?: return 401 to """{"error":"unknown app key"}"""
        val request = JSONObject(body(exchange))
        auctions.add(request)
        val adUnitId = request.getString("adUnitId")
        if (app.adUnits[adUnitId] == null) return 400 to """{"error":"unknown ad unit $adUnitId"}"""
        val held = synchronized(app) { app.bids[adUnitId].orEmpty().map { JSONObject(it.toString()) } }
        if (held.isEmpty()) return 204 to ""
        val auctionId = request.getString("id")
        val ranked = held.sortedByDescending { it.getDouble("price") }.mapIndexed { i, bid ->
            bid.put("id", "$auctionId-${i + 1}").put("rank", i + 1).put("adm", bid.optString("adm").replace("{backend}", url))
        }
        return 200 to JSONObject()
            .put("id", auctionId)
            .put("payload", JSONObject().put("adUnitId", adUnitId).put("bidCount", ranked.size))
            .put("bids", JSONArray(ranked))
            .toString()
    }

    /**
     * Host commands, one line each: `app <appKey>`, `adunit <appKey> <id> <type> [fields json]`,
     * `bidder <appKey> <network> [initData json]`, `mediator <appKey> <name>`, `disable <appKey>`,
     * `enable <appKey>`, `interval <appKey> <metrics interval seconds>`, `metrics`, `events`,
     * `device <appKey> <json>` (device config flags), `bid <appKey> <adUnitId> <network> <price> [json fields]`,
     * `clearbids <appKey> <adUnitId>`, `auctions`, `tracking`. `adunit` takes a json of fields after its type.
     */
    fun command(name: String, args: String): String {
        val a = args.trim().split(Regex("\\s+"), limit = if (name == "bid") 5 else 4)
        return when (name) {
            "app" -> app(a[0]).let { "app ${it.appKey}" }
            "adunit" -> addAdUnit(a[0], a[1], a[2], JSONObject(a.getOrElse(3) { "{}" })).let { "ad unit ${a[1]} (${a[2]}) for ${a[0]}" }
            "device" -> change(a[0]) { app -> JSONObject(a[1]).let { json -> json.keys().forEach { app.deviceConfig.put(it, json.get(it)) } } }
                .let { "device config ${app(a[0]).deviceConfig} for ${a[0]}" }
            "bid" -> addBid(a[0], a[1], a[2], a[3].toDouble(), JSONObject(a.getOrElse(4) { "{}" })).let { "bid ${a[2]} ${a[3]} on ${a[1]}" }
            "clearbids" -> clearBids(a[0], a[1]).let { "no bids on ${a[1]}" }
            "tracking" -> "${trackingHits.size} tracking hits: " + trackingHits.joinToString()
            "auctions" -> "${auctions.size} auctions: " + auctions.joinToString { "${it.getString("adUnitId")} ${it.optString("adType")}" }
            "bidder" -> addBidder(a[0], a[1], JSONObject(a.getOrElse(2) { "{}" })).let { "bidder ${a[1]} for ${a[0]}" }
            "mediator" -> addMediator(a[0], a[1]).let { "mediator ${a[1]} for ${a[0]}" }
            "disable", "enable" -> setEnabled(a[0], name == "enable").let { "${a[0]} ${name}d" }
            "interval" -> app(a[0]).let { it.metricsIntervalSeconds = a[1].toLong(); "metrics every ${a[1]} s for ${a[0]}" }
            "metrics" -> "${metrics.size} posts: " + metrics.flatMap { it.keys().asSequence().toList() - setOf("sdk", "configTelemetryPayload") }
            "events" -> "${events.size} events: " + events.joinToString { "${it.getString("type")} ${it.getJSONObject("payload")}" }
            else -> error("unknown command $name")
        }
    }

    private fun body(exchange: HttpExchange): String = exchange.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun respond(exchange: HttpExchange, handle: () -> Pair<Int, String>) {
        val (code, text) = runCatching(handle).getOrElse { 400 to JSONObject().put("error", it.toString()).toString() }
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (code == 204 || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && code != 204) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }

    override fun close() = server.stop(0)
}
