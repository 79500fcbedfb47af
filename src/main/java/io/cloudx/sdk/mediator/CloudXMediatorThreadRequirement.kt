package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo

/**
 * Controls on which Thread mediation adapter requests must be performed.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorThreadRequirement {
    companion object {
        /** Mediator (hybrid SDK) requires its APIs to be called from Main Thread. */
        @JvmStatic
        val MAIN: CloudXMediatorThreadRequirement = of("MAIN")

        /** Mediator (hybrid SDK) requires its APIs to be called from Background Thread. */
        @JvmStatic
        val BACKGROUND: CloudXMediatorThreadRequirement = of("BACKGROUND")

        /** Mediator (hybrid SDK) can work with its APIs from any thread. */
        @JvmStatic
        val ANY: CloudXMediatorThreadRequirement = of("ANY")

        /**
         * Instances hold only a name used by toString; equality is identity, so compare against
         * MAIN, BACKGROUND or ANY directly.
         */
        private fun of(name: String) = object : CloudXMediatorThreadRequirement {
            override fun toString(): String = name
        }
    }
}
