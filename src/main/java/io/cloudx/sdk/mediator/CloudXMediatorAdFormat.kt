/*
 * Represents ad formats as values identified by a string name. The companion holds six predefined
 * formats built by a private factory, plus a helper that turns formats into a list of names.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

/**
 * Normalized ad formats.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorAdFormat {
    val name: String

    companion object {

        /**
         * Returns the names in argument order in a new ArrayList; names(BANNER, MREC) gives
         * ["banner", "mrec"]. Duplicates are kept, and no arguments gives an empty list.
         */
        @JvmStatic
        fun names(vararg adFormats: CloudXMediatorAdFormat): ArrayList<String> =
            ArrayList(adFormats.map(CloudXMediatorAdFormat::name))

        /** Standard banner. */
        @JvmStatic
        val BANNER: CloudXMediatorAdFormat = of("banner")

        /** Medium rectangle. */
        @JvmStatic
        val MREC: CloudXMediatorAdFormat = of("mrec")

        /** Native ad experience. */
        @JvmStatic
        val NATIVE: CloudXMediatorAdFormat = of("native")

        /** App Open ad. */
        @JvmStatic
        val APP_OPEN: CloudXMediatorAdFormat = of("app_open")

        /** Full-screen interstitial ad. */
        @JvmStatic
        val INTERSTITIAL: CloudXMediatorAdFormat = of("interstitial")

        /** Full-screen rewarded (incentivized) ad. */
        @JvmStatic
        val REWARDED: CloudXMediatorAdFormat = of("rewarded")

        /**
         * Each call creates a new anonymous instance that does not override equals, so two formats
         * with equal names are unequal unless they are the same object.
         */
        private fun of(formatName: String) = object : CloudXMediatorAdFormat {
            override val name: String = formatName
        }
    }
}
