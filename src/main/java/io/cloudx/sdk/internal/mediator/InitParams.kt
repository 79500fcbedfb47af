/*
 * Carries the context, server extras, test flag, listener and logger passed to a mediator at init,
 * and adds fixed SDK version values.
 */
package io.cloudx.sdk.internal.mediator

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.mediator.CloudXMediatorInitListener
import io.cloudx.sdk.mediator.CloudXMediatorInitParams

/**
 * Each constructor value is exposed unchanged through its matching CloudXMediatorInitParams
 * property.
 */
internal data class InitParams(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXMediatorInitListener,
    override val logger: CloudXLogger
) : CloudXMediatorInitParams {

    /**
     * A constant returned on every read.
     */
    override val sdkVersion: String
        get() = "4.10.0"

    /**
     * A constant, separate from sdkVersion.
     */
    override val sdkVersionCode: Int
        get() = 4010000

    // No local extras are passed on; always an empty map.
    override val localExtras: Map<String, Any?>
        get() = emptyMap()
}
