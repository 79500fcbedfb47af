/*
 * Turns a JSON string into revenue data, and returns null with a logged warning instead of
 * throwing when the payload is malformed or lacks a required field. parse wraps parseObject, which
 * checks platform, revenue and adFormat in that order. It then passes trimmed optional strings and
 * an optional precision to the revenue data builder. A blank or non-string optional value becomes
 * null rather than rejecting the payload.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.internal.CXLogger

import java.util.Locale

import org.json.JSONObject

/**
 * Parses caller-provided JSON into a [CloudXRevenueData] instance.
 */
internal object RevenueDataJsonParser {

    private val logger = CXLogger.forComponent("RevenueDataJsonParser")

    /**
     * Any Exception thrown while parsing, such as malformed JSON or a non-numeric revenue, is
     * caught here, so callers get either a value or null.
     */
    internal fun parse(json: String): CloudXRevenueData? = try {
        parseObject(JSONObject(json))
    } catch (e: Exception) {
        logger.w("reportRevenueData: failed to parse JSON: ${e.message}")
        null
    }

    /** Logs why the payload was rejected and yields no result. */
    private fun invalid(message: String): Nothing? {
        logger.w("reportRevenueData: $message")
        return null
    }

    private fun parseObject(obj: JSONObject): CloudXRevenueData? {
        // Because invalid returns Nothing?, "?: return invalid(...)" both logs the reason and
        // returns null from parseObject.
        val platformName = requiredString(obj, "platform") ?: return invalid("missing platform")
        val platform = parsePlatform(platformName)
        // An explicit JSON null counts as missing. getDouble also accepts a numeric string such as
        // "1.5" and throws on any other string, which parse turns into null.
        if (!obj.has("revenue") || obj.isNull("revenue")) return invalid("missing revenue")
        val revenue = obj.getDouble("revenue")
        // NaN and infinities are rejected here; a string such as "NaN" gets through getDouble but
        // fails this check.
        if (!revenue.isFinite()) return invalid("non-finite revenue")
        val adFormat = requiredString(obj, "adFormat") ?: return invalid("missing adFormat")
        // Precision is optional: an unknown value is logged and dropped, and the payload is still
        // accepted.
        val precision = parseNullablePrecision(obj)

        return CloudXRevenueData.builder(platform, revenue, adFormat)
            .currencyCode(optionalString(obj, "currencyCode"))
            .precision(precision)
            .networkName(optionalString(obj, "networkName"))
            .adUnitId(optionalString(obj, "adUnitId"))
            .thirdPartyAdPlacementId(optionalString(obj, "thirdPartyAdPlacementId"))
            .creativeId(optionalString(obj, "creativeId"))
            .networkPlacement(optionalString(obj, "networkPlacement"))
            .countryCode(optionalString(obj, "countryCode"))
            .userSegment(optionalString(obj, "userSegment"))
            .build()
    }

    /**
     * Matches four known names ignoring case, so "admob" gives ADMOB. Any other non-blank name,
     * such as "Custom Net", becomes a custom platform with its trimmed text.
     */
    private fun parsePlatform(name: String): CloudXRevenuePlatform = when {
        name.equals("AdMob", ignoreCase = true) -> CloudXRevenuePlatform.ADMOB
        name.equals("GAM", ignoreCase = true) -> CloudXRevenuePlatform.GAM
        name.equals("InMobi", ignoreCase = true) -> CloudXRevenuePlatform.INMOBI
        name.equals("TopOn", ignoreCase = true) -> CloudXRevenuePlatform.TOPON
        else -> CloudXRevenuePlatform.custom(name)
    }

    /**
     * Returns the trimmed string, or null when the key is absent, is JSON null, is not a string (a
     * number like 5 is not converted), or is blank after trimming.
     */
    private fun requiredString(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.opt(key) as? String ?: return null
        return value.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Applies exactly the checks of requiredString, but callers treat its null as "not set" rather
     * than as a rejection.
     */
    private fun optionalString(obj: JSONObject, key: String): String? {
        if (!obj.has(key) || obj.isNull(key)) return null
        val value = obj.opt(key) as? String ?: return null
        return value.trim().takeIf { it.isNotEmpty() }
    }

    private fun parseNullablePrecision(obj: JSONObject): CloudXRevenuePrecision? {
        val value = optionalString(obj, "precision") ?: return null
        // Locale.ROOT keeps the lowercase mapping independent of the device locale, so
        // "PUBLISHER_DEFINED" still matches under locales with special casing rules for I.
        return when (value.lowercase(Locale.ROOT)) {
            "undefined" -> CloudXRevenuePrecision.UNDEFINED
            "estimated" -> CloudXRevenuePrecision.ESTIMATED
            "exact" -> CloudXRevenuePrecision.EXACT
            "publisher_defined" -> CloudXRevenuePrecision.PUBLISHER_DEFINED
            else -> {
                logger.w("reportRevenueData: ignoring unknown precision=$value")
                null
            }
        }
    }
}
