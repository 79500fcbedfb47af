package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger

/** The thread an adapter's calls must be made on. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
enum class CloudXAdapterThreadRequirement {
    MAIN,
    BACKGROUND,
    ANY,
}

/**
 * Initializes one network's SDK. The SDK finds it as the `Initializer` object in the adapter's
 * package (`io.cloudx.adapter.<network>.Initializer`).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAdapterInitializer {
    open val initThreadRequirement: CloudXAdapterThreadRequirement
        get() = CloudXAdapterThreadRequirement.MAIN

    /** Starts the network's SDK and reports the outcome once through [CloudXAdapterInitParams.listener]. */
    abstract fun initialize(params: CloudXAdapterInitParams)
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterInitParams {
    val context: Context
    /** The bidder's init data from the config; empty when it has none. */
    val serverExtras: Bundle
    val testMode: Boolean
    val listener: CloudXAdapterInitListener
    val logger: CloudXLogger
}

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterInitListener {
    fun onInitialized()
    fun onInitializationFailed(error: CloudXError)
}

/**
 * Passes consent to one network. The SDK finds it as the `PrivacyHandler` object in the adapter's
 * package and calls it at init and whenever consent changes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterPrivacyHandler {
    fun updatePrivacySettings(params: CloudXAdapterPrivacyParams)
}

/** Consent as the consent platform reports it, and as the app set it by hand; null means unknown. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface CloudXAdapterPrivacyParams {
    val context: Context
    val hasUserConsent: Boolean?
    val isDoNotSell: Boolean?
    val manualHasUserConsent: Boolean?
    val manualIsDoNotSell: Boolean?
    val logger: CloudXLogger
}
