/*
 * Holds one mediator's name, versions, minimum SDK requirement, API version and extras bundle, as
 * read from its provider.
 */
package io.cloudx.sdk.internal.mediator

import android.os.Bundle

internal data class MediatorMetadata(
    val mediatorName: String,
    val mediatorVersion: String,
    val mediatorSdkVersion: String,
    val minimumSdkVersion: String,
    val minimumSdkVersionCode: Int,
    val mediatorApiVersion: Int,
    val extras: Bundle,
)
