package io.cloudx.sdk

enum class CloudXAdFormat {
    BANNER,
    MREC,
    INTERSTITIAL,
    APP_OPEN,
    REWARDED,
    NATIVE,
}

/** An ad's size in dp; full-screen and native ads have no fixed size and report 0 x 0. */
data class CloudXAdSize(val width: Int, val height: Int)

fun defaultAdSize(adFormat: CloudXAdFormat): CloudXAdSize = when (adFormat) {
    CloudXAdFormat.BANNER -> CloudXAdSize(320, 50)
    CloudXAdFormat.MREC -> CloudXAdSize(300, 250)
    else -> CloudXAdSize(0, 0)
}

/** A loaded native ad, as an adapter or the SDK's own renderer hands it over. */
interface CloudXNativeAd

/** The reward of a rewarded ad unit, as its config names it. */
data class CloudXReward(val label: String, val amount: Int)

interface CloudXDestroyable {
    fun destroy()
}
