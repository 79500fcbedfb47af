/*
 * Packs a two-value call into a Kotlin no-argument function: the constructor stores a case number
 * and two objects, and invoke later casts both objects to the types that case expects and hands
 * them to one static method, returning whatever it returns. The same class serves unrelated call
 * sites across ad adapters, banner, fullscreen and native managers, config, debugger and JSON
 * serialization code, so the case number alone decides the pairing. Every field is final, so an
 * instance can be invoked repeatedly with the same inputs.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.facebook.ads.NativeAdBase;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.InMobiNative;
import com.mbridge.msdk.out.MBBidNativeHandler;
import com.mbridge.msdk.out.MBSplashHandler;
import com.unity3d.ads.core.data.datasource.MaxAdRevenueListener;
import com.unity3d.ads.core.data.model.AdObject;
import com.unity3d.ads.core.data.model.LoadResult;
import com.unity3d.ads.core.domain.CommonInitAwaitingGetHeaderBiddingToken;
import com.unity3d.ads.core.domain.LegacyLoadUseCase;
import com.unity3d.ads.core.domain.attribution.AndroidAttribution;

import io.cloudx.adapter.inmobi.InMobiNativeAdapter;
import io.cloudx.adapter.inmobi.InMobiNativeAdapter$createAdListener$1;
import io.cloudx.adapter.meta.MetaNativeAdapter;
import io.cloudx.adapter.meta.MetaNativeAdapter$createAdListener$1;
import io.cloudx.adapter.mintegral.MintegralAppOpenAdapter;
import io.cloudx.adapter.mintegral.MintegralCloudXNativeAd;
import io.cloudx.adapter.mintegral.MintegralNativeAdapter;
import io.cloudx.adapter.mintegral.MintegralNativeAdapter$createAdListener$1;
import io.cloudx.sdk.CloudXError;
import io.cloudx.sdk.CloudXInitializationListener;
import io.cloudx.sdk.internal.CXSdk;
import io.cloudx.sdk.internal.ads.LoadedAd;
import io.cloudx.sdk.internal.ads.banner.AdViewAdapterWrapper;
import io.cloudx.sdk.internal.ads.banner.AdViewManager;
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager;
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory;
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory;
import io.cloudx.sdk.internal.ads.nativead.NativeManager;
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory;
import io.cloudx.sdk.internal.bid.BidApiFactoryKt;
import io.cloudx.sdk.internal.config.Config;
import io.cloudx.sdk.internal.config.ConfigApi;
import io.cloudx.sdk.internal.config.ConfigService;
import io.cloudx.sdk.internal.config.ConfigSnapshot;
import io.cloudx.sdk.internal.config.ConfigStore;
import io.cloudx.sdk.internal.debugger.DebuggerSnapshot;
import io.cloudx.sdk.internal.debugger.DebuggerTestAdDriver;
import io.cloudx.sdk.internal.debugger.ui.DebuggerActivity;
import io.cloudx.sdk.internal.debugger.ui.DebuggerAdUnitDetailActivity;
import io.cloudx.sdk.internal.debugger.ui.DebuggerAdUnitsActivity;
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient;
import io.cloudx.sdk.internal.httpclient.ResolverQuarantine;

import kotlin.jvm.functions.Function0;

import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.internal.EnumSerializer;
import kotlinx.serialization.internal.ObjectSerializer;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonNamingStrategy;
import kotlinx.serialization.json.internal.JsonNamesMapKt;

import okhttp3.OkHttpClient;

/**
 * A caller must pick a kind and pass a receiver and argument whose runtime types match that kind's
 * casts in invoke; a mismatch is not caught here and shows up as a ClassCastException only when
 * invoke runs.
 */
public final class AdapterInvoker implements Function0 {
    /**
     * First value handed to the target method; for most kinds it is an instance of the class
     * declaring the method, but not for kinds 4, 8, 11, 18, 19, 25 or the default.
     */
    public final Object receiver;
    public final Object argument;
    /**
     * Selects the branch in invoke: 0 to 28 each name one target, and any other value, negative or
     * larger, falls to the default branch.
     */
    public final int kind;

    public AdapterInvoker(int kind, Object receiver, Object argument) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object argument = this.argument;
        Object receiver = this.receiver;
        // Each branch makes one static call with receiver and argument in that order and returns
        // its result unchanged, adding no handling, so exceptions from the target reach whoever
        // invokes this function; a null receiver or argument passes any cast and reaches the
        // target as null.
        switch (kind) {
            case 0:
                return AdViewAdapterWrapper.a((AdViewAdapterWrapper) receiver, (View) argument);
            case 1:
                return AdViewManager.h((AdViewManager) receiver, (LoadedAd) argument);
            case 2:
                return AndroidAttribution.a((AndroidAttribution) receiver, (Context) argument);
            case 3:
                return AppOpenManagerFactory.c((AppOpenManagerFactory) receiver, (Config.AdUnit.AppOpen) argument);
            case 4:
                // The ConfigStore and the ad unit both go to a top-level function rather than to a
                // method of either value's class.
                return BidApiFactoryKt.a((ConfigStore) receiver, (Config.AdUnit) argument);
            case 5:
                return CXSdk.b((CloudXInitializationListener) receiver, (CloudXError) argument);
            case 6:
                return CloudXHttpClient.e((OkHttpClient) receiver, (String) argument);
            case 7:
                return CommonInitAwaitingGetHeaderBiddingToken.a((CommonInitAwaitingGetHeaderBiddingToken) receiver, (String) argument);
            case 8:
                // Roles are crossed: the receiver must be the ResolverQuarantine and the argument
                // the ConfigApi, even though the method belongs to ConfigApi.
                return ConfigApi.a((ResolverQuarantine) receiver, (ConfigApi) argument);
            case 9:
                return ConfigService.b((ConfigService) receiver, (ConfigSnapshot) argument);
            case 10:
                return DebuggerActivity.l((DebuggerActivity) receiver, (DebuggerSnapshot.NetworkRow) argument);
            case 11:
                // As with kind 8, the receiver is the DebuggerTestAdDriver and the argument the
                // activity that declares the method.
                return DebuggerAdUnitDetailActivity.k((DebuggerTestAdDriver) receiver, (DebuggerAdUnitDetailActivity) argument);
            case 12:
                return DebuggerAdUnitsActivity.i((DebuggerAdUnitsActivity) receiver, (Config.AdUnit) argument);
            case 13:
                return EnumSerializer.a((EnumSerializer) receiver, (String) argument);
            case 14:
                return FullscreenAdManager.c((FullscreenAdManager) receiver, (LoadedAd) argument);
            case 15:
                return InMobiBanner.a((InMobiBanner) receiver, (byte[]) argument);
            case 16:
                return InMobiNativeAdapter$createAdListener$1.c((InMobiNativeAdapter) receiver, (InMobiNative) argument);
            case 17:
                return InterstitialManagerFactory.a((InterstitialManagerFactory) receiver, (Config.AdUnit.Interstitial) argument);
            case 18:
                // Kinds 18 and 19 both take the descriptor as receiver and differ only in whether
                // the argument is a Json instance or a JsonNamingStrategy.
                return JsonNamesMapKt.a((SerialDescriptor) receiver, (Json) argument);
            case 19:
                return JsonNamesMapKt.b((SerialDescriptor) receiver, (JsonNamingStrategy) argument);
            case 20:
                return LegacyLoadUseCase.b((LegacyLoadUseCase) receiver, (AdObject) argument);
            case 21:
                return LegacyLoadUseCase.a((LegacyLoadUseCase) receiver, (LoadResult.Failure) argument);
            case 22:
                return MaxAdRevenueListener.b((MaxAdRevenueListener) receiver, (Bundle) argument);
            case 23:
                return MetaNativeAdapter$createAdListener$1.a((MetaNativeAdapter) receiver, (NativeAdBase) argument);
            case 24:
                return MintegralAppOpenAdapter.a((MintegralAppOpenAdapter) receiver, (MBSplashHandler) argument);
            case 25:
                // The receiver is the ad object, not the adapter declaring the method; kind 26
                // pairs the adapter itself with the same handler type.
                return MintegralNativeAdapter.e((MintegralCloudXNativeAd) receiver, (MBBidNativeHandler) argument);
            case 26:
                return MintegralNativeAdapter$createAdListener$1.a((MintegralNativeAdapter) receiver, (MBBidNativeHandler) argument);
            case 27:
                return NativeManager.b((NativeManager) receiver, (LoadedAd) argument);
            case 28:
                return NativeManagerFactory.c((NativeManagerFactory) receiver, (Config.AdUnit.Native) argument);
            default:
                // Catch-all for every kind not listed above; the receiver must be a String and the
                // argument the ObjectSerializer, the reverse of the usual order.
                return ObjectSerializer.b((String) receiver, (ObjectSerializer) argument);
        }
    }
}
