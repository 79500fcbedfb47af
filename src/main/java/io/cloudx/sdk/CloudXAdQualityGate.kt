package io.cloudx.sdk

/**
 * Ad-quality evaluation hook.
 */
interface CloudXAdQualityGate {
    /**
     * Time budget for evaluation in milliseconds.
     */
    val evaluationTimeoutMs: Long
        get() = 3_000L

    /**
     * Evaluates a loaded ad and returns its verdict.
     */
    suspend fun evaluate(
        request: CloudXAdQualityRequest,
    ): CloudXAdQualityVerdict?

    fun onAdDisplayed(request: CloudXAdQualityRequest) {}
    /**
     * These lifecycle callbacks default to no-ops, so implementations override only the events
     * they need.
     */
    fun onAdClicked(request: CloudXAdQualityRequest) {}
    fun onAdClosed(request: CloudXAdQualityRequest) {}
    fun onAdDestroyed(request: CloudXAdQualityRequest) {}
}

/** A loaded ad as the ad-quality gate sees it, before the app hears of the load. */
class CloudXAdQualityRequest(
    val requestId: String,
    val ad: CloudXAd,
    /** The creative's markup. */
    val adm: String,
    val advertiserDomains: List<String>,
    val auctionId: String,
)

/** The gate's verdict: a blocked ad is destroyed and the next bid is tried. */
sealed class CloudXAdQualityVerdict {
    object Allowed : CloudXAdQualityVerdict()

    data class Blocked(val reason: String) : CloudXAdQualityVerdict()
}
