/*
 * Builds the configuration request for one session: the SDK block and three identifier lookups run
 * as concurrent children, are awaited, and their results are merged with privacy-service answers
 * into a PrivacyBlock. That block is then wrapped with adapter and mediator metadata into a
 * ConfigRequest. Default parameters fetch shared provider instances from the context, so callers
 * usually pass only the context, session id and privacy service.
 */
package io.cloudx.sdk.internal.config

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.appsetid.AppSetIdProvider
import io.cloudx.sdk.internal.deviceinfo.AndroidIdProvider
import io.cloudx.sdk.internal.initialization.AdapterMetadataResolver
import io.cloudx.sdk.internal.mediator.MediatorMetadataResolver
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.state.InstallIdProvider
import io.cloudx.sdk.internal.wire.v2.PrivacyBlock
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * privacyService has no default value, so every caller must supply it.
 */
internal suspend fun createConfigRequest(
    context: Context,
    sessionId: String,
    forceTestMode: Boolean? = null,
    pluginVersion: String? = null,
    sdkVersion: String = "4.10.0",
    sdkBlockProvider: SDKBlockProvider = SDKBlockProvider(context, sdkVersion, pluginVersion),
    advertisingIdProvider: AdvertisingIdProvider = AdvertisingIdProvider.instance(context),
    androidIdProvider: AndroidIdProvider = AndroidIdProvider.instance(context),
    appSetIdProvider: AppSetIdProvider = AppSetIdProvider.instance(context),
    installIdProvider: InstallIdProvider = InstallIdProvider.instance(context),
    privacyService: PrivacyService,
    adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
    mediatorMetadataResolver: MediatorMetadataResolver = MediatorMetadataResolver.instance,
): ConfigRequest {
    // coroutineScope returns only after every async child finishes. If any lookup throws, its
    // siblings are cancelled and the exception leaves createConfigRequest.
    return coroutineScope {
        // Identifiers are gathered concurrently, then awaited in order.
        val sdkDef = async { sdkBlockProvider.create() }
        val identifiersDef = async { advertisingIdProvider.getAdvertisingId() }
        // The app set id may come back null. It and the Android id are normalised below.
        val appSetIdDef = async { appSetIdProvider.peekAppSetId() }
        val installIdDef = async { installIdProvider.getInstallId() }

        val sdk = sdkDef.await()
        val identifiers = identifiersDef.await()
        val appSetId = appSetIdDef.await()
        val installId = installIdDef.await()

        // A blank app set id or Android id is stored as null, for example "" becomes null. The
        // Android id is read directly here rather than in an async child.
        val privacy = PrivacyBlock(
            advertisingId = identifiers.advertisingId,
            appSetId = appSetId?.takeIf(String::isNotBlank),
            androidId = androidIdProvider.androidId.takeIf(String::isNotBlank),
            installId = installId,
            lat = identifiers.isLimitAdTrackingEnabled,
            coppa = identifiers.isLimitAdTrackingEnabled,
            gdpr = privacyService.gdprApplies(),
            gdprConsent = privacyService.tcString(),
            usPrivacy = privacyService.resolveUsPrivacyString(),
            gpp = privacyService.gppString(),
            gppSid = privacyService.gppSid(),
        )

        // Adapter and mediator metadata are resolved sequentially on the calling coroutine, after
        // all identifiers have been awaited.
        ConfigRequest(
            id = sessionId,
            sdk = sdk,
            privacy = privacy,
            adapterMetadata = adapterMetadataResolver.resolve(),
            mediatorMetadata = mediatorMetadataResolver.resolve(),
            forceTestMode = forceTestMode,
        )
    }
}
