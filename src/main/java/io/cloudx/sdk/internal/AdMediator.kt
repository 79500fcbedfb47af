/*
 * Models a closed set of mediator singletons, each holding a display name, plus a list of all of
 * them. Because the class is sealed, a `when` over it can be exhaustive without an else branch,
 * which the config string mapping relies on.
 */
package io.cloudx.sdk.internal

internal sealed class AdMediator(val mediatorName: String) {

    companion object {
        /**
         * The list is built on first access and written out by hand, so a new mediator object must
         * also be added here to appear in it.
         */
        val entries by lazy {
            listOf(
                AppLovin,
                LevelPlay,
                AdMob,
                GoogleAdManager,
                TopOn,
                HyperBid,
                FairBid,
                Appodeal,
                TradPlus,
                Yandex,
                PubMatic
            )
        }
    }

    data object AppLovin : AdMediator(mediatorName = "AppLovin")
    data object LevelPlay : AdMediator(mediatorName = "LevelPlay")
    data object AdMob : AdMediator(mediatorName = "AdMob")
    data object GoogleAdManager : AdMediator(mediatorName = "Google Ad Manager")
    data object TopOn : AdMediator(mediatorName = "TopOn")
    data object HyperBid : AdMediator(mediatorName = "HyperBid")
    data object FairBid : AdMediator(mediatorName = "FairBid")
    data object Appodeal : AdMediator("Appodeal")
    data object TradPlus : AdMediator("TradPlus")
    data object Yandex : AdMediator("Yandex")
    data object PubMatic : AdMediator("PubMatic")

}
