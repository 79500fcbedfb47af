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
