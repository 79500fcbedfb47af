package io.cloudx.sdk.mediator

import android.content.Context
import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams

/**
 * Initializes one external mediator. The SDK finds it as the `Initializer` object in the
 * mediator's package (`io.cloudx.mediator.<name>.Initializer`).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXMediatorInitializer {
    open val initThreadRequirement: CloudXMediatorThreadRequirement
        get() = CloudXMediatorThreadRequirement.MAIN

    abstract fun initialize(params: CloudXMediatorInitParams)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorInitParams {
    val context: Context
    val serverExtras: Bundle
    val testMode: Boolean
    val listener: CloudXMediatorInitListener
    val logger: CloudXLogger
    val sdkVersion: String
    val sdkVersionCode: Int
    val localExtras: Map<String, Any?>
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorInitListener {
    fun onInitialized(extras: Bundle)
    fun onInitializationFailed(error: CloudXError, extras: Bundle)
}

/** Passes consent to one mediator; found as `io.cloudx.mediator.<name>.PrivacyHandler`. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorPrivacyHandler {
    fun updatePrivacySettings(params: CloudXMediatorPrivacyParams)
}

/** Mediators get consent as adapters do. */
typealias CloudXMediatorPrivacyParams = CloudXAdapterPrivacyParams

/** What a mediator reports about a loaded ad. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorAdInfo

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorParams

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXMediatorLoadParams
