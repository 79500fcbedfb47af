package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAdFormat

/**
 * A demand source the SDK can load ads from: its own renderer ([CloudX]) or a network reached through
 * an adapter in `io.cloudx.adapter.<name>`. [networkName] is the name the config uses.
 */
internal sealed class AdNetwork(val networkName: String) {

    companion object {
        /** Lazy for the same reason as [AdMediator.entries]: the nested objects must exist first. */
        val entries by lazy {
            listOf(CloudX, AppLovinWaterfall, BidMachine, GoogleWaterfall, InMobi, Meta, Mintegral, Moloco, Pangle)
        }

        /** The network the config names, ignoring case; null for a name the SDK does not know. */
        fun fromName(name: String): AdNetwork? = entries.firstOrNull { it.networkName.equals(name, ignoreCase = true) }
    }

    data object CloudX : AdNetwork("cloudx")
    data object AppLovinWaterfall : AdNetwork("appLovinWaterfall")
    data object BidMachine : AdNetwork("bidmachine")
    data object GoogleWaterfall : AdNetwork("googleWaterfall")
    data object InMobi : AdNetwork("inmobi")
    data object Meta : AdNetwork("meta")
    data object Mintegral : AdNetwork("mintegral")
    data object Moloco : AdNetwork("moloco")
    data object Pangle : AdNetwork("pangle")
}

/** "io.cloudx.adapter.<name>." for networks served by an adapter; null for those the SDK serves itself. */
internal fun AdNetwork.toAdapterPackagePrefix(): String? = when (this) {
    AdNetwork.CloudX, AdNetwork.AppLovinWaterfall -> null
    else -> "io.cloudx.adapter.${networkName.lowercase()}."
}

internal sealed class AdType(val name: String) {
    sealed class AdView(name: String) : AdType(name) {
        data object Banner : AdView("Banner")
        data object MREC : AdView("MREC")
    }

    data object Interstitial : AdType("Interstitial")
    data object AppOpen : AdType("AppOpen")
    data object Rewarded : AdType("Rewarded")
    data object Native : AdType("Native")
}

internal fun CloudXAdFormat.toAdTypeOrNull(): AdType? = when (this) {
    CloudXAdFormat.BANNER -> AdType.AdView.Banner
    CloudXAdFormat.MREC -> AdType.AdView.MREC
    CloudXAdFormat.INTERSTITIAL -> AdType.Interstitial
    CloudXAdFormat.APP_OPEN -> AdType.AppOpen
    CloudXAdFormat.REWARDED -> AdType.Rewarded
    CloudXAdFormat.NATIVE -> AdType.Native
}
