// Stand-in for the LevelPlay mediation SDK (an ad service, not on Maven Central): one impression's data.
package com.unity3d.mediation.impression

class LevelPlayImpressionData(
    val adFormat: String?,
    val revenue: Double?,
    val precision: String?,
    val country: String?,
    val adNetwork: String?,
    val mediationAdUnitId: String?,
    val instanceId: String?,
    val creativeId: String?,
    val instanceName: String?,
    val segmentName: String?,
    val auctionId: String?,
) {
    companion object
}

interface LevelPlayImpressionDataListener {
    fun onImpressionSuccess(impressionData: LevelPlayImpressionData)
}
