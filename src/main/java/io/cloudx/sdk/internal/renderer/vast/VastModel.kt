/*
 * Turns VAST XML into a VastAd. VastParser takes the first Ad and, for a Wrapper, fetches its
 * VASTAdTagURI and parses the answer in turn, carrying impressions, error URLs, tracking and click
 * tracking down in Inherited so the inline ad ends up holding every level's URLs. Each failure
 * throws a VastException with a VAST error code and the error URLs gathered so far. The same file
 * reads the VAST time and skip-offset formats, and VastMacros fills the bracketed macros in
 * tracking URLs.
 */
package io.cloudx.sdk.internal.renderer.vast

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import okhttp3.OkHttpClient
import okhttp3.Request
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** When a VAST ad may be skipped: after a time, or after a share of its duration. */
internal sealed class VastSkipOffset {
    data class Time(val offset: Duration) : VastSkipOffset()
    /**
     * The percent as written, e.g. 25.0 for "25%".
     */
    data class Percent(val percent: Double) : VastSkipOffset()
}

/** A companion shown after the video: its markup, where a click goes and what it tracks. */
internal data class VastEndCard(
    val html: String,
    val clickThroughUrl: String?,
    val clickTrackingUrls: List<String>,
    val creativeViewUrls: List<String>,
)

/** A linear VAST ad with its wrappers' tracking merged in. */
internal data class VastAd(
    val mediaUrl: String,
    val duration: Duration,
    val skipOffset: VastSkipOffset?,
    val clickThrough: String?,
    val clickTrackings: List<String>,
    val impressions: List<String>,
    val errors: List<String>,
    val tracking: Map<String, List<String>>,
    val endCards: List<VastEndCard>,
)

/** The VAST macros the SDK fills in tracking URLs. */
internal object VastMacros {
    /**
     * Each [NAME] is replaced by its URL-encoded value; macros missing from the map stay as
     * written, and a ':' in a value becomes %3A.
     */
    fun expand(url: String, macros: Map<String, String>): String =
        macros.entries.fold(url) { acc, (name, value) -> acc.replace("[$name]", java.net.URLEncoder.encode(value, "UTF-8")) }

    /**
     * A new random 8-digit cache buster and the current ISO-8601 instant on each call, so each
     * firing gets its own values.
     */
    fun base(): Map<String, String> = mapOf(
        "CACHEBUSTING" to (10_000_000..99_999_999).random().toString(),
        "TIMESTAMP" to java.time.Instant.now().toString(),
    )
}

/**
 * Reads VAST 2-4 XML: an inline linear ad, or a wrapper whose tag it follows (up to [MAX_WRAPPERS]),
 * merging each wrapper's impressions, errors, tracking and click tracking into the ad it leads to.
 */
internal class VastParser(private val client: OkHttpClient) {
    private val logger = CXLogger.forComponent("VastParser")

    /**
     * Starts at depth 0 with nothing inherited.
     */
    suspend fun parse(xml: String): VastAd = parse(xml, depth = 0, inherited = Inherited())

    private class Inherited(
        val impressions: List<String> = emptyList(),
        val errors: List<String> = emptyList(),
        val tracking: Map<String, List<String>> = emptyMap(),
        val clickTrackings: List<String> = emptyList(),
    )

    private suspend fun parse(xml: String, depth: Int, inherited: Inherited): VastAd {
        val root = try {
            // The entity resolver returns empty input for every external entity, so none is
            // fetched.
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .apply { setEntityResolver { _, _ -> InputSource("".reader()) } }
                .parse(InputSource(xml.trim().reader())).documentElement
        } catch (e: Exception) {
            // Any parse exception becomes code 100, carrying the error URLs from outer wrappers.
            throw VastException(100, "VAST is not XML", e, inherited.errors)
        }
        // Only the first Ad element is read.
        val ad = root.child("Ad") ?: throw VastException(303, "VAST has no ad", wrapperErrorUrls = inherited.errors)
        val wrapper = ad.child("Wrapper")
        // Wrapper is checked before InLine, so an Ad holding both is treated as a wrapper.
        val body = wrapper ?: ad.child("InLine") ?: throw VastException(101, "VAST ad is neither inline nor wrapper", wrapperErrorUrls = inherited.errors)
        // The first Creative with a Linear child supplies the video.
        val linear = body.child("Creatives")?.children("Creative")?.firstNotNullOfOrNull { it.child("Linear") }
        // In each list the outer levels' URLs come first, then this level's.
        val merged = Inherited(
            inherited.impressions + body.children("Impression").texts(),
            inherited.errors + body.children("Error").texts(),
            mergeTracking(inherited.tracking, linear),
            inherited.clickTrackings + linear?.child("VideoClicks")?.children("ClickTracking")?.texts().orEmpty(),
        )
        if (wrapper != null) {
            // depth counts wrappers already followed: with MAX_WRAPPERS 5, five wrappers are
            // followed and a sixth throws 302.
            if (depth >= MAX_WRAPPERS) throw VastException(302, "Too many VAST wrappers", wrapperErrorUrls = merged.errors)
            val tag = wrapper.child("VASTAdTagURI")?.text() ?: throw VastException(300, "Wrapper without a tag", wrapperErrorUrls = merged.errors)
            // Errors thrown deeper carry this level's error URLs too, since merged is passed down.
            return parse(fetch(tag, merged.errors), depth + 1, merged)
        }
        linear ?: throw VastException(201, "VAST ad has no linear creative", wrapperErrorUrls = merged.errors)
        // The first MediaFile with no type or video/mp4 and a non-empty URL wins; no other
        // attribute is compared.
        val media = linear.child("MediaFiles")?.children("MediaFile")?.firstOrNull {
            it.getAttribute("type").let { type -> type.isEmpty() || type == "video/mp4" } && it.text().isNotEmpty()
        } ?: throw VastException(403, "No supported media file", wrapperErrorUrls = merged.errors)
        // A missing or malformed Duration gives zero, which leaves quartiles and the countdown off
        // until the page reports a length.
        val duration = linear.child("Duration")?.text()?.let(::parseClock) ?: Duration.ZERO
        // The skip offset is kept only when the attribute is present and parses; end cards come
        // from the companions of every Creative, in document order.
        return VastAd(
            mediaUrl = media.text(),
            duration = duration,
            skipOffset = linear.getAttribute("skipoffset").takeIf { it.isNotEmpty() }?.let(::parseSkipOffset),
            clickThrough = linear.child("VideoClicks")?.child("ClickThrough")?.text(),
            clickTrackings = merged.clickTrackings,
            impressions = merged.impressions,
            errors = merged.errors,
            tracking = merged.tracking,
            endCards = body.child("Creatives")?.children("Creative").orEmpty()
                .flatMap { it.child("CompanionAds")?.children("Companion").orEmpty() }
                .mapNotNull(::endCard),
        )
    }

    private fun mergeTracking(inherited: Map<String, List<String>>, linear: Element?): Map<String, List<String>> {
        // Tracking elements are grouped by their event attribute; one without it lands under the
        // empty name.
        val own = linear?.child("TrackingEvents")?.children("Tracking").orEmpty().groupBy({ it.getAttribute("event") }, { it.text() })
        // Every event name from either side is kept, inherited URLs first; e.g. inherited start
        // [a] and own start [b] give start [a, b].
        return (inherited.keys + own.keys).associateWith { inherited[it].orEmpty() + own[it].orEmpty() }
    }

    private fun endCard(companion: Element): VastEndCard? {
        // HTMLResource comes first, then StaticResource as a full-width img, then IFrameResource
        // as a borderless iframe; a companion with none yields no end card.
        val html = companion.child("HTMLResource")?.text()
            ?: companion.child("StaticResource")?.text()?.let { "<img src=\"$it\" style=\"width:100%\">" }
            ?: companion.child("IFrameResource")?.text()?.let { "<iframe src=\"$it\" style=\"border:0;width:100%;height:100%\"></iframe>" }
            ?: return null
        return VastEndCard(
            html = html,
            clickThroughUrl = companion.child("CompanionClickThrough")?.text(),
            clickTrackingUrls = companion.children("CompanionClickTracking").texts(),
            creativeViewUrls = companion.child("TrackingEvents")?.children("Tracking").orEmpty()
                .filter { it.getAttribute("event") == "creativeView" }.texts(),
        )
    }

    private suspend fun fetch(url: String, errors: List<String>): String = withIOContext {
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw VastException(300, "Wrapper tag answered HTTP ${response.code}", wrapperErrorUrls = errors)
                // A missing body gives an empty string, which then fails to parse as code 100.
                response.body?.string().orEmpty()
            }
        } catch (e: IOException) {
            logger.w("Wrapper tag failed: ${e.message}")
            throw VastException(301, "Wrapper tag could not be fetched", e, errors)
        }
    }

    private companion object {
        const val MAX_WRAPPERS = 5
    }
}

/** "HH:MM:SS(.mmm)" as a duration. */
internal fun parseClock(text: String): Duration? {
    // Example "00:01:30.5": 0 × 3600 + 1 × 60 = 60 s plus 30.5 × 1000 = 30,500 ms, 90.5 s in all;
    // any shape other than three colon-separated parts gives null.
    val parts = text.trim().split(":")
    if (parts.size != 3) return null
    val seconds = parts[2].toDoubleOrNull() ?: return null
    val h = parts[0].toLongOrNull() ?: return null
    val m = parts[1].toLongOrNull() ?: return null
    return (h * 3600 + m * 60).seconds + (seconds * 1000).toLong().milliseconds
}

/**
 * "10%" gives Percent(10.0), "00:00:05" gives Time(5 s), anything else gives null.
 */
internal fun parseSkipOffset(text: String): VastSkipOffset? =
    if (text.trim().endsWith("%")) text.trim().removeSuffix("%").toDoubleOrNull()?.let { VastSkipOffset.Percent(it) }
    else parseClock(text)?.let { VastSkipOffset.Time(it) }

private fun Element.child(name: String): Element? = children(name).firstOrNull()

/**
 * Only direct element children match, not deeper descendants.
 */
private fun Element.children(name: String): List<Element> =
    (0 until childNodes.length).mapNotNull { childNodes.item(it) as? Element }.filter { it.tagName == name }

private fun Element.text(): String = textContent.trim()

/**
 * Blank texts are dropped, so an empty URL element sends no request.
 */
private fun List<Element>.texts(): List<String> = map { it.text() }.filter { it.isNotEmpty() }
