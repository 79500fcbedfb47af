/*
 * Turns a JSON array string into a list of CloudXArbiterBid values, routing each object by its
 * "platform" field to a per-platform reader. Every failure is logged and swallowed: an unparsable
 * top level yields an empty list, while a non-object entry, an unknown platform or a reader error
 * drops only that entry. Surviving bids keep their input order. Shared helpers turn nested objects
 * into string maps and adFormat names into CloudXAdFormat values.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONArray
import org.json.JSONObject

/** Parses a JSON array of arbiter bids into typed [CloudXArbiterBid]s. */
internal object ArbiterBidJsonParser {

    private val logger: CloudXLogger = CXLogger.forComponent("ArbiterBidJsonParser")

    /**
     * Never throws for bad input; e.g. "[{…}, 5, {…}]" yields at most two bids and a warning for
     * index 1.
     */
    internal fun parse(json: String): List<CloudXArbiterBid> =
        runCatching {
            val items = JSONArray(json)
            buildList {
                for (i in 0 until items.length()) {
                    val obj = items.optJSONObject(i)
                    if (obj == null) {
                        logger.w("arbiter: skipping non-object entry at index $i")
                    } else {
                        parseBid(obj)?.let { add(it) }
                    }
                }
            }
        }.getOrElse { error ->
            logger.w("arbiter: failed to parse top-level JSON: ${error.message}")
            emptyList()
        }

    private fun parseBid(obj: JSONObject): CloudXArbiterBid? {
        // Matching ignores case, so "admob" and "AdMob" both select the ADMOB reader; a missing
        // key matches no branch and the entry is skipped.
        val platform = obj.optString("platform").uppercase()
        return when (platform) {
            "CLOUDX" -> parseCloudXBid(obj)
            "ADMOB" -> parseAdMobBid(obj)
            "GAM" -> parseGamBid(obj)
            "CUSTOM" -> parseCustomBid(obj)
            "LEVELPLAY" -> parseLevelPlayBid(obj)
            "PUBMATIC" -> parsePubMaticBid(obj)
            else -> { logger.w("arbiter: skipping bid with unknown platform: $platform"); null }
        }
    }

    private fun parseCloudXBid(obj: JSONObject): CloudXArbiterBid? =
        runCatching {
            // adFormat is required, and a name parseAdFormat does not recognise raises an error
            // that the handler below turns into a skipped bid.
            val adFormat = parseAdFormat(obj.getString("adFormat"))
                ?: error("unknown adFormat: ${obj.getString("adFormat")}")
            // Empty placement strings become null, so an absent key and an empty value are treated
            // alike.
            val placement = obj.optString("placement").takeIf { it.isNotEmpty() }
            val networkPlacement = obj.optString("networkPlacement").takeIf { it.isNotEmpty() }
            CloudXArbiterBid.cloudX(
                ParsedCloudXAd(
                    adFormat = adFormat,
                    adUnitId = obj.getString("adUnitId"),
                    placement = placement,
                    networkName = obj.getString("networkName"),
                    networkPlacement = networkPlacement,
                    revenue = obj.getDouble("revenue"),
                    adValues = parseStringMap(obj, "adValues"),
                )
            )
        }.getOrElse { error ->
            logger.w("arbiter: skipping malformed CLOUDX bid: ${error.message}")
            null
        }

    private fun parseAdMobBid(obj: JSONObject): CloudXArbiterBid? =
        runCatching {
            // adUnitId must be present and non-blank, networkName falls back to "admob" when
            // missing or blank, and manual revenue is null when the key is absent or JSON null,
            // otherwise it must read as a double or the whole bid is dropped.
            CloudXArbiterBid.adMob(
                adUnitId = obj.getString("adUnitId").also { require(it.isNotBlank()) { "blank adUnitId" } },
                networkName = obj.optString("networkName").takeIf { it.isNotBlank() } ?: "admob",
                manualRevenuePerImpressionUSD = if (obj.isNull("manualRevenuePerImpressionUSD")) {
                    null
                } else {
                    obj.getDouble("manualRevenuePerImpressionUSD")
                },
                extras = parseExtras(obj),
            )
        }.getOrElse { error ->
            logger.w("arbiter: skipping malformed ADMOB bid: ${error.message}")
            null
        }

    private fun parseGamBid(obj: JSONObject): CloudXArbiterBid? =
        runCatching {
            // Same rules as the ADMOB reader, with "gam" as the default networkName.
            CloudXArbiterBid.gam(
                adUnitId = obj.getString("adUnitId").also { require(it.isNotBlank()) { "blank adUnitId" } },
                networkName = obj.optString("networkName").takeIf { it.isNotBlank() } ?: "gam",
                manualRevenuePerImpressionUSD = if (obj.isNull("manualRevenuePerImpressionUSD")) {
                    null
                } else {
                    obj.getDouble("manualRevenuePerImpressionUSD")
                },
                extras = parseExtras(obj),
            )
        }.getOrElse { error ->
            logger.w("arbiter: skipping malformed GAM bid: ${error.message}")
            null
        }

    private fun parseCustomBid(obj: JSONObject): CloudXArbiterBid? =
        runCatching {
            // platformName, revenuePerImpressionUSD and precision are required, while networkName
            // is passed through even when empty; if CloudXArbiterPrecision.of throws, the bid is
            // dropped.
            CloudXArbiterBid.custom(
                platformName = obj.getString("platformName").also { require(it.isNotBlank()) { "blank platformName" } },
                networkName = obj.optString("networkName"),
                revenuePerImpressionUSD = obj.getDouble("revenuePerImpressionUSD"),
                precision = CloudXArbiterPrecision.of(obj.getString("precision")),
                extras = parseExtras(obj),
            )
        }.getOrElse { error ->
            logger.w("arbiter: skipping malformed CUSTOM bid: ${error.message}")
            null
        }

    private fun parseLevelPlayBid(obj: JSONObject): CloudXArbiterBid? =
        runCatching {
            // networkName, revenue and precision are all required; precision is handed on as a raw
            // string.
            CloudXArbiterBid.levelPlay(
                networkName = obj.getString("networkName"),
                revenue = obj.getDouble("revenue"),
                precision = obj.getString("precision"),
                extras = parseExtras(obj),
            )
        }.getOrElse { error ->
            logger.w("arbiter: skipping malformed LEVELPLAY bid: ${error.message}")
            null
        }

    private fun parsePubMaticBid(obj: JSONObject): CloudXArbiterBid? =
        runCatching {
            // Only price is required; a missing or empty partnerName becomes null.
            CloudXArbiterBid.pubmatic(
                price = obj.getDouble("price"),
                partnerName = obj.optString("partnerName").takeIf { it.isNotEmpty() },
                extras = parseExtras(obj),
            )
        }.getOrElse { error ->
            logger.w("arbiter: skipping malformed PUBMATIC bid: ${error.message}")
            null
        }

    private fun parseExtras(obj: JSONObject): Map<String, String> = parseStringMap(obj, "extras")

    /**
     * A missing or non-object key yields an empty map. Blank keys, JSON null values and blank
     * string forms are left out, and other values are kept as their string form, e.g. {"a":1,"b":"
     * ","c":null} gives {a=1}.
     */
    private fun parseStringMap(obj: JSONObject, key: String): Map<String, String> {
        val map = obj.optJSONObject(key) ?: return emptyMap()
        return buildMap {
            for (k in map.keys()) {
                if (k.isBlank() || map.isNull(k)) continue
                val v = map.optString(k)
                if (v.isNotBlank()) put(k, v)
            }
        }
    }

    /**
     * Compares the upper-cased name with the enum names, e.g. "mrec" gives MREC; anything else is
     * null, which the CLOUDX reader treats as an error.
     */
    private fun parseAdFormat(name: String): CloudXAdFormat? = when (name.uppercase()) {
        CloudXAdFormat.BANNER.name -> CloudXAdFormat.BANNER
        CloudXAdFormat.MREC.name -> CloudXAdFormat.MREC
        CloudXAdFormat.INTERSTITIAL.name -> CloudXAdFormat.INTERSTITIAL
        CloudXAdFormat.APP_OPEN.name -> CloudXAdFormat.APP_OPEN
        CloudXAdFormat.REWARDED.name -> CloudXAdFormat.REWARDED
        CloudXAdFormat.NATIVE.name -> CloudXAdFormat.NATIVE
        else -> null
    }
}
