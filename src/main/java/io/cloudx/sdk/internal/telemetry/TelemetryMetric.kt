/*
 * Defines the metric types the SDK reports and how each one becomes JSON. Every TelemetryMetric
 * subclass lists its fields as a map. toJson adds the creation timestamp, nests TelemetryError
 * values as objects, and passes other values to org.json, which drops keys whose value is null.
 * fillFields builds the field set shared by the three fill metrics, and
 * RendererTelemetryContext.fields builds the set for renderer events. Free functions turn a
 * CloudXError into a TelemetryError, add a network code to its message, and build a header that
 * pairs the metric's own timestamp with the trusted time.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import org.json.JSONObject

/** A metric the SDK measures; [name] is its key in the metrics config and in the posted body. */
internal sealed class TelemetryMetric(val name: String) {
    /**
     * Read from the device clock when the object is created, not when it is posted, so it can
     * differ from the trusted time in the header.
     */
    val timestamp: Long = System.currentTimeMillis()

    /** The config payload that was current where the metric arose, when it differs from the present one. */
    open val configPayload: String? get() = null

    protected abstract fun fields(): Map<String, Any?>

    /** The metric's fields; null ones are left out. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("timestamp", timestamp)
        // A null value removes the key, so absent optional fields never appear in the body.
        fields().forEach { (key, value) -> put(key, (value as? TelemetryError)?.toJson() ?: value) }
    }

    data class AdapterInit(
        val network: String,
        val duration: Long,
        val error: TelemetryError?,
        val adapterVersion: String?,
        val networkSdkVersion: String?,
        val minimumSdkVersion: String?,
        val adapterApiVersion: Int?,
    ) : TelemetryMetric("adapterInit") {
        /**
         * The JSON key is durationMs even though the property is named duration.
         */
        override fun fields() = mapOf(
            "network" to network, "durationMs" to duration, "error" to error, "adapterVersion" to adapterVersion,
            "networkSdkVersion" to networkSdkVersion, "minimumSdkVersion" to minimumSdkVersion,
            "adapterApiVersion" to adapterApiVersion,
        )
    }

    data class AdapterInitAll(val durationMs: Long, val adapterCount: Int) : TelemetryMetric("adapterInitAll") {
        override fun fields() = mapOf("durationMs" to durationMs, "adapterCount" to adapterCount)
    }

    data class AdapterInitSoftTimeout(
        val network: String,
        val softTimeoutMs: Long,
        val adapterVersion: String?,
        val networkSdkVersion: String?,
        val minimumSdkVersion: String?,
        val adapterApiVersion: Int?,
    ) : TelemetryMetric("adapterInitSoftTimeout") {
        override fun fields() = mapOf(
            "network" to network, "softTimeoutMs" to softTimeoutMs, "adapterVersion" to adapterVersion,
            "networkSdkVersion" to networkSdkVersion, "minimumSdkVersion" to minimumSdkVersion,
            "adapterApiVersion" to adapterApiVersion,
        )
    }

    data class MediatorInit(
        val mediatorName: String,
        val initTimeMs: Long,
        val error: TelemetryError?,
        val mediatorVersion: String?,
        val mediatorSdkVersion: String?,
        val minimumSdkVersion: String?,
        val mediatorApiVersion: Int?,
    ) : TelemetryMetric("mediatorInit") {
        override fun fields() = mapOf(
            "mediatorName" to mediatorName, "initTimeMs" to initTimeMs, "error" to error,
            "mediatorVersion" to mediatorVersion, "mediatorSdkVersion" to mediatorSdkVersion,
            "minimumSdkVersion" to minimumSdkVersion, "mediatorApiVersion" to mediatorApiVersion,
        )
    }

    data class MediatorInitAll(val initTimeMs: Long, val mediatorsCount: Int) : TelemetryMetric("mediatorInitAll") {
        override fun fields() = mapOf("initTimeMs" to initTimeMs, "mediatorsCount" to mediatorsCount)
    }

    data class MediatorDiscoveryFailure(val className: String, val error: TelemetryError) :
        TelemetryMetric("mediatorDiscoveryFailure") {
        override fun fields() = mapOf("className" to className, "error" to error)
    }

    /** An ad that outlived its bid; each one is flushed at once. */
    data class AdExpired(val source: Source) : TelemetryMetric("adExpired") {
        enum class Source { LoadPastDeadline, ShowPastDeadline, TimerElapsed }

        /**
         * Sent as the enum constant's name, e.g. "TimerElapsed".
         */
        override fun fields() = mapOf("source" to source.name)
    }

    /** One bid's adapter load: how long it took, and its error when it failed. */
    data class AdapterLoad(
        val network: String,
        val durationMs: Long,
        val error: TelemetryError?,
        val remainingBudgetMs: Long,
        val configRevision: String?,
    ) : TelemetryMetric("adapterLoad") {
        /**
         * remainingBudgetMs is always sent, while configRevision and error are dropped when null.
         */
        override fun fields() = mapOf(
            "network" to network, "durationMs" to durationMs, "error" to error,
            "remainingBudgetMs" to remainingBudgetMs, "configRevision" to configRevision,
        )
    }

    /** A bid's outcome in its auction: won, lost, or failed to load. */
    data class BidOutcome(
        val auction: TelemetryAuctionContext,
        val network: String,
        val rank: Int,
        val outcome: String,
        val error: TelemetryError? = null,
    ) : TelemetryMetric("bidOutcome") {
        /**
         * Only auctionId and adUnitId come from the context; its adType is not sent.
         */
        override fun fields() = mapOf(
            "auctionId" to auction.auctionId, "adUnitId" to auction.adUnitId, "network" to network,
            "rank" to rank, "outcome" to outcome, "error" to error,
        )
    }

    /** A loaded ad that failed to render, [latencyMs] after its load. */
    data class BidderRenderFailure(val bidder: String?, val error: TelemetryError, val latencyMs: Long) :
        TelemetryMetric("bidderRenderFailure") {
        /**
         * A null bidder leaves the key out, while error and latencyMs are always present.
         */
        override fun fields() = mapOf("bidder" to bidder, "error" to error, "latencyMs" to latencyMs)
    }

    /** A full-screen ad's show, stage by stage: shown or failed, visible, closed. */
    data class FullscreenShow(val adUnitId: String, val stage: String, val bidder: String?, val error: TelemetryError?) :
        TelemetryMetric("fullscreenShow") {
        override fun fields() = mapOf("adUnitId" to adUnitId, "stage" to stage, "bidder" to bidder, "error" to error)
    }

    /** How long one banner refresh's load took. */
    data class BannerRefresh(val durationMs: Long) : TelemetryMetric("bannerRefresh") {
        override fun fields() = mapOf("durationMs" to durationMs)
    }

    data class PreloadSkipped(val reason: String) : TelemetryMetric("preloadSkipped") {
        override fun fields() = mapOf("reason" to reason)
    }

    /**
     * These plain classes carry only their name and timestamp, so each JSON holds just
     * "timestamp".
     */
    class PreloadStarted : TelemetryMetric("preloadStarted") {
        override fun fields() = emptyMap<String, Any?>()
    }

    class PreloadCommitted : TelemetryMetric("preloadCommitted") {
        override fun fields() = emptyMap<String, Any?>()
    }

    class PreloadExpiredUnused : TelemetryMetric("preloadExpiredUnused") {
        override fun fields() = emptyMap<String, Any?>()
    }

    data class PreloadDisabled(val commitRate: Double) : TelemetryMetric("preloadDisabled") {
        override fun fields() = mapOf("commitRate" to commitRate)
    }

    /** A parked fill taken over by a load of its ad unit. */
    data class FillAdopted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String,
        val mediatorAttemptPayload: String?,
        val bidPayload: String,
    ) : TelemetryMetric("fillAdopted") {
        override fun fields() = fillFields(auction, auctionPayload, mediatorAttemptPayload, bidPayload)
    }

    data class FillDeposited(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String,
        val mediatorAttemptPayload: String?,
        val bidPayload: String,
        val inFlight: Boolean,
    ) : TelemetryMetric("fillDeposited") {
        /**
         * Adding a pair to the map puts inFlight after the shared fill fields.
         */
        override fun fields() = fillFields(auction, auctionPayload, mediatorAttemptPayload, bidPayload) + ("inFlight" to inFlight)
    }

    data class FillExpiredUncommitted(
        val auction: TelemetryAuctionContext,
        val auctionPayload: String,
        val mediatorAttemptPayload: String?,
        val bidPayload: String,
        val reason: String,
    ) : TelemetryMetric("fillExpiredUncommitted") {
        override fun fields() = fillFields(auction, auctionPayload, mediatorAttemptPayload, bidPayload) + ("reason" to reason)
    }

    /** A renderer event of a CloudX creative (`renderer_*`, `method_renderer_*`, `fullscreen_*`). */
    data class Renderer(
        val type: String,
        val reason: String?,
        val errorType: String?,
        val errorCode: Int?,
        val durationMs: Long?,
        val value: Long?,
        val context: RendererTelemetryContext,
    ) : TelemetryMetric("renderer") {
        /**
         * The creative fields of the context are merged in; its auctionTelemetryPayload and
         * extensions are not among them.
         */
        override fun fields() = mapOf(
            "type" to type, "reason" to reason, "errorType" to errorType, "errorCode" to errorCode,
            "durationMs" to durationMs, "value" to value,
        ) + context.fields()
    }
}

/**
 * Shared by FillAdopted, FillDeposited and FillExpiredUncommitted; a null mediatorAttemptPayload
 * drops its key, and the context's adType is not sent.
 */
private fun fillFields(auction: TelemetryAuctionContext, auctionPayload: String, mediatorAttemptPayload: String?, bidPayload: String) =
    mapOf(
        "auctionId" to auction.auctionId, "adUnitId" to auction.adUnitId, "auctionPayload" to auctionPayload,
        "mediatorAttemptPayload" to mediatorAttemptPayload, "bidPayload" to bidPayload,
    )

/** Which auction a metric or an ad's lifecycle belongs to. */
internal data class TelemetryAuctionContext(val auctionId: String, val adUnitId: String, val adType: String)

/** What a renderer's metrics say about its creative. */
internal data class RendererTelemetryContext(
    val auctionId: String,
    val impressionId: String,
    val cloudxCreativeId: String?,
    val creativeType: String?,
    val adFormat: String,
    val networkName: String,
    val marketingName: String?,
    val admHash: String,
    val sdkVersion: String,
    val auctionTelemetryPayload: String,
    val extensions: String,
) {
    // cloudxCreativeId goes out under the key "creativeId"; auctionTelemetryPayload and extensions
    // are not included.
    fun fields(): Map<String, Any?> = mapOf(
        "auctionId" to auctionId, "impressionId" to impressionId, "creativeId" to cloudxCreativeId,
        "creativeType" to creativeType, "adFormat" to adFormat, "networkName" to networkName,
        "marketingName" to marketingName, "admHash" to admHash, "sdkVersion" to sdkVersion,
    )

    // The hash is taken over the markup's UTF-8 bytes, and %02x gives two lowercase digits per
    // byte, so the 32 digest bytes become 64 characters.
    companion object {
        /** The markup's SHA-256, hex; it tells creatives apart without sending them. */
        fun admHashFromAdm(adm: String): String =
            java.security.MessageDigest.getInstance("SHA-256").digest(adm.toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}

/** The error with the network's own error code, when the adapter's extra info names one. */
internal fun io.cloudx.sdk.CloudXError.withWireErrorCodeFrom(extraInfo: android.os.Bundle?): io.cloudx.sdk.CloudXError {
    // A null bundle or a missing "errorCode" key returns the error unchanged; any value is
    // stringified, e.g. an Int 3 appends " (network code 3)".
    val wireCode = extraInfo?.get("errorCode")?.toString() ?: return this
    // The code and cause are kept and only the message changes.
    return io.cloudx.sdk.CloudXError(code, "$message (network code $wireCode)", cause)
}

internal data class TelemetryError(val code: Int, val message: String?, val cause: String?) {
    /**
     * A null message or cause leaves its key out.
     */
    fun toJson(): JSONObject = JSONObject().put("code", code).put("message", message).put("cause", cause)
}

/**
 * The cause is kept only as its toString, the exception's class name followed by its message.
 */
internal fun CloudXError.toTelemetryError(): TelemetryError = TelemetryError(code.code, message, cause?.toString())

internal data class TelemetryMetricConfig(val sampleRate: Double = 1.0)

/** The header of each posted metric: its id, when it arose, and the server-anchored time of queuing. */
internal fun newTelemetryHeader(id: String, timestamp: Long, trustedNow: Long): JSONObject =
    JSONObject().put("id", id).put("timestamp", timestamp).put("trustedTimestamp", trustedNow)

/**
 * Returns null for every subclass shown here, since none overrides configPayload.
 */
internal fun originConfigPayload(metric: TelemetryMetric): String? = metric.configPayload
