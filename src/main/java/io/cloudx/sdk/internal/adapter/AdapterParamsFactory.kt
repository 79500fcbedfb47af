package io.cloudx.sdk.internal.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.privacy.CXPrivacySettings

/** Builds the parameters the SDK hands to adapters. */
internal object AdapterParamsFactory {
    fun createInitParams(
        context: Context,
        serverExtras: Bundle?,
        testMode: Boolean,
        callback: CloudXAdapterInitListener,
        loggerTag: String,
    ): CloudXAdapterInitParams = object : CloudXAdapterInitParams {
        override val context = context
        override val serverExtras = serverExtras ?: Bundle()
        override val testMode = testMode
        override val listener = callback
        override val logger = CXLogger.forComponent(loggerTag)
    }

    fun createPrivacyParams(
        context: Context,
        privacySettings: CXPrivacySettings,
        debugName: String,
    ): CloudXAdapterPrivacyParams = object : CloudXAdapterPrivacyParams {
        override val context = context
        override val hasUserConsent = privacySettings.hasUserConsent
        override val isDoNotSell = privacySettings.isDoNotSell
        override val manualHasUserConsent = privacySettings.manualHasUserConsent
        override val manualIsDoNotSell = privacySettings.manualIsDoNotSell
        override val logger = CXLogger.forComponent(debugName)
    }
}
