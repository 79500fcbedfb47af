/*
 * Abstract description of a mediator's versions and requirements. Subclasses supply the version
 * strings, the version code and the API version, while extras default to an empty Bundle.
 */
package io.cloudx.sdk.mediator

import android.os.Bundle

import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXMediatorMetadataProvider {

    /** Additional fields. Optional. */
    open val extras: Bundle
        get() = Bundle.EMPTY

    abstract val minimumSdkVersion: String

    abstract val minimumSdkVersionCode: Int

    abstract val mediatorVersion: String

    abstract val mediatorSdkVersion: String

    /** Version of the internal mediator API. */
    abstract val mediatorApiVersion: Int
}
