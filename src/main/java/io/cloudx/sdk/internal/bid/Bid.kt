package io.cloudx.sdk.internal.bid

import android.os.SystemClock
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.ads.Auction
import io.cloudx.sdk.internal.ads.NetworkRequestStartGate
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.renderer.CreativeType
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import org.json.JSONObject

/** How long a bid stays showable when the auction names no TTL. */
internal val DEFAULT_BID_TTL: Duration = 30.minutes

/** OpenRTB markup types (`mtype`). */
internal enum class OpenRtbMarkupType(val code: Int) {
    Banner(1), Video(2), Audio(3), Native(4);

    companion object {
        fun fromCode(code: Int): OpenRtbMarkupType? = entries.firstOrNull { it.code == code }
    }
}

/** The renderer settings a CloudX creative's bid carries; an absent delay is [Duration.INFINITE]. */
internal data class PlayerConfig(val closeButtonDelay: Duration?, val skipDelay: Duration)

/** One bid of an auction, in rank order; [bidPayload] is the bid as the auction sent it. */
internal data class Bid(
    val id: String,
    val adNetwork: AdNetwork,
    val networkNameRaw: String,
    val rank: Int,
    val price: Double,
    val adm: String,
    val creativeId: String?,
    val creativeType: CreativeType?,
    val mtype: OpenRtbMarkupType?,
    val adomain: List<String>?,
    val adapterExtras: Map<String, Any>,
    val playerConfig: PlayerConfig?,
    val effectiveTtl: Duration,
    val bidPayload: String,
)

/** What a bid's adapter is built from. */
internal data class BidContext(
    val bid: Bid,
    val auctionId: String,
    val auctionPayload: String,
    val adUnitId: String,
    val adUnitName: String,
    val networkRequestStartGate: NetworkRequestStartGate? = null,
    val bidReceivedAtElapsedRealtime: Long? = null,
) {
    val bidPayload: String get() = bid.bidPayload
}

/** When a loaded bid may no longer be shown. */
internal class BidDeadline(private val expiresAtElapsedRealtime: Long, private val timeProvider: TimeProviderService) {
    fun remainingMs(): Long = expiresAtElapsedRealtime - timeProvider.elapsedRealtime()

    fun isExpired(): Boolean = remainingMs() <= 0L
}

/** The deadline [ttl] after the bid arrived, or after now when its arrival is unknown. */
internal fun bidDeadline(receivedAtElapsedRealtime: Long?, ttl: Duration, timeProvider: TimeProviderService): BidDeadline {
    val start = receivedAtElapsedRealtime ?: timeProvider.elapsedRealtime()
    val ttlMs = if (ttl.isInfinite()) Long.MAX_VALUE / 2 else ttl.inWholeMilliseconds
    return BidDeadline(start + ttlMs, timeProvider)
}

/**
 * Parses the auction's answer. Bids of networks the SDK does not know are dropped, and so are
 * CloudX bids without a creative type, which no renderer could show.
 */
internal fun jsonToBidResponse(json: String, receivedAt: Long = SystemClock.elapsedRealtime()): Auction {
    val root = JSONObject(json)
    val bids = root.optJSONArray("bids")
    val parsed = (0 until (bids?.length() ?: 0)).mapNotNull { i ->
        val b = bids!!.getJSONObject(i)
        val networkName = b.getString("network")
        val network = AdNetwork.fromName(networkName) ?: return@mapNotNull null
        val creativeType = b.optString("creativeType").takeIf { it.isNotEmpty() }
            ?.let { name -> CreativeType.entries.firstOrNull { it.name.equals(name, ignoreCase = true) } }
        if (network == AdNetwork.CloudX && creativeType == null) return@mapNotNull null
        val player = b.optJSONObject("playerConfig")
        Bid(
            id = b.getString("id"),
            adNetwork = network,
            networkNameRaw = networkName,
            rank = b.optInt("rank", i + 1),
            price = b.optDouble("price", 0.0),
            adm = b.optString("adm"),
            creativeId = b.optString("creativeId").takeIf { it.isNotEmpty() },
            creativeType = creativeType,
            mtype = if (b.has("mtype")) OpenRtbMarkupType.fromCode(b.getInt("mtype")) else null,
            adomain = b.optJSONArray("adomain")?.let { a -> List(a.length()) { a.getString(it) } },
            adapterExtras = b.optJSONObject("ext")?.let { e -> e.keys().asSequence().associateWith { e.get(it) } }.orEmpty(),
            playerConfig = player?.let {
                PlayerConfig(
                    closeButtonDelay = if (it.has("closeDelayMs")) it.getLong("closeDelayMs").milliseconds else null,
                    skipDelay = if (it.has("skipDelayMs")) it.getLong("skipDelayMs").milliseconds else Duration.INFINITE,
                )
            },
            effectiveTtl = if (b.has("ttlSeconds")) b.getLong("ttlSeconds").seconds else DEFAULT_BID_TTL,
            bidPayload = b.toString(),
        )
    }.sortedBy { it.rank }
    return Auction(root.getString("id"), root.optJSONObject("payload")?.toString() ?: "{}", parsed, receivedAt)
}
