/*
 * Packs many different two-argument callbacks into one Function2 class. type picks which static
 * method invoke calls, first and second are the values captured when the instance was made, and
 * invoke passes them ahead of its own two arguments. Every branch casts all four values to the
 * types its target expects, so a type code paired with mismatched values ends in a
 * ClassCastException.
 */
package unnamed;

import android.content.Context;

import androidx.compose.ui.geometry.Offset;

import com.moloco.sdk.publisher.Banner;
import com.moloco.sdk.publisher.InterstitialAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.NativeAd;
import com.moloco.sdk.publisher.RewardedInterstitialAd;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.a$c;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.h$b;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.k$g;

import io.cloudx.adapter.moloco.MolocoAdViewAdapter;
import io.cloudx.adapter.moloco.MolocoInterstitialAdapter;
import io.cloudx.adapter.moloco.MolocoNativeAdapter;
import io.cloudx.adapter.moloco.MolocoRewardedAdapter;
import io.cloudx.sdk.internal.ads.AdWrapperLoadParams;
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory;
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.InterstitialManagerFactory;
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory;
import io.cloudx.sdk.internal.config.Config;
import io.cloudx.sdk.internal.httpclient.CloudXInitHostLookupKt;
import io.cloudx.sdk.internal.httpclient.PinnedEndpoint;
import io.cloudx.sdk.internal.mediator.AdViewMediatorWrapper;
import io.cloudx.sdk.internal.mediator.AppOpenMediatorWrapper;
import io.cloudx.sdk.internal.mediator.InterstitialMediatorWrapper;
import io.cloudx.sdk.internal.mediator.MediatorAdLifecycleTracker;
import io.cloudx.sdk.internal.mediator.NativeMediatorWrapper;
import io.cloudx.sdk.internal.mediator.RewardedMediatorWrapper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;

import kotlinx.coroutines.flow.Flow;

public final class LambdaDispatcher2 implements Function2 {
    /**
     * Selects the branch in invoke: values 0 to 17 each have their own case, and any other value
     * falls to the default.
     */
    public final int type;
    /**
     * Always passed as the first argument of the target method, with second right after it.
     */
    public final Object first;
    public final Object second;

    public LambdaDispatcher2(int i, Object obj, Object obj2) {
        this.type = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.type;
        Object obj3 = this.second;
        Object obj4 = this.first;
        // The locals swap the naming: obj4 holds first and obj3 holds second. Each call passes
        // obj4, obj3, then the two invoke arguments.
        switch (i) {
            // Cases 0, 2, 5, 10 and 12 share one shape: they capture a mediator wrapper and
            // AdWrapperLoadParams, and invoke receives two Function1 values.
            case 0:
                return AdViewMediatorWrapper.c((AdViewMediatorWrapper) obj4, (AdWrapperLoadParams) obj3, (Function1) obj, (Function1) obj2);
            // Cases 1, 4 and 11 capture a manager factory and its ad unit config; invoke receives
            // a Config.MediatorAttempt and a MediatorAdLifecycleTracker.
            case 1:
                return AppOpenManagerFactory.b((AppOpenManagerFactory) obj4, (Config.AdUnit.AppOpen) obj3, (Config.MediatorAttempt) obj, (MediatorAdLifecycleTracker) obj2);
            case 2:
                return AppOpenMediatorWrapper.e((AppOpenMediatorWrapper) obj4, (AdWrapperLoadParams) obj3, (Function1) obj, (Function1) obj2);
            // Case 3 captures a Function3 and a String and receives a PinnedEndpoint and a Long.
            case 3:
                return CloudXInitHostLookupKt.b((Function3) obj4, (String) obj3, (PinnedEndpoint) obj, (Long) obj2);
            case 4:
                return InterstitialManagerFactory.c((InterstitialManagerFactory) obj4, (Config.AdUnit.Interstitial) obj3, (Config.MediatorAttempt) obj, (MediatorAdLifecycleTracker) obj2);
            case 5:
                return InterstitialMediatorWrapper.a((InterstitialMediatorWrapper) obj4, (AdWrapperLoadParams) obj3, (Function1) obj, (Function1) obj2);
            // Cases 6 to 9 capture an adapter and a String; invoke receives the created ad object
            // and a MolocoAdError.AdCreateError.
            case 6:
                return MolocoAdViewAdapter.a((MolocoAdViewAdapter) obj4, (String) obj3, (Banner) obj, (MolocoAdError.AdCreateError) obj2);
            case 7:
                return MolocoInterstitialAdapter.a((MolocoInterstitialAdapter) obj4, (String) obj3, (InterstitialAd) obj, (MolocoAdError.AdCreateError) obj2);
            case 8:
                return MolocoNativeAdapter.a((MolocoNativeAdapter) obj4, (String) obj3, (NativeAd) obj, (MolocoAdError.AdCreateError) obj2);
            case 9:
                return MolocoRewardedAdapter.a((MolocoRewardedAdapter) obj4, (String) obj3, (RewardedInterstitialAd) obj, (MolocoAdError.AdCreateError) obj2);
            case 10:
                return NativeMediatorWrapper.c((NativeMediatorWrapper) obj4, (AdWrapperLoadParams) obj3, (Function1) obj, (Function1) obj2);
            case 11:
                return RewardedManagerFactory.b((RewardedManagerFactory) obj4, (Config.AdUnit.Rewarded) obj3, (Config.MediatorAttempt) obj, (MediatorAdLifecycleTracker) obj2);
            case 12:
                return RewardedMediatorWrapper.c((RewardedMediatorWrapper) obj4, (AdWrapperLoadParams) obj3, (Function1) obj, (Function1) obj2);
            // Case 13 captures a Context as its second value. Case 14 captures two Integers and
            // receives a Context and a Flow.
            case 13:
                return com.chartboost.sdk.impl.b9.a((com.chartboost.sdk.impl.ia) obj4, (Context) obj3, (com.chartboost.sdk.impl.u5) obj, (com.chartboost.sdk.impl.m7) obj2);
            case 14:
                return com.moloco.sdk.internal.d.a((Integer) obj4, (Integer) obj3, (Context) obj, (Flow) obj2);
            // Cases 15 and 17 and the default receive two Offset values; case 16 instead receives
            // two values of one core services type.
            case 15:
                return a$c.a((com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.companion.h) obj4, (Function0) obj3, (Offset) obj, (Offset) obj2);
            case 16:
                return com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.g.a((Function0) obj4, (com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.g) obj3, (com.moloco.sdk.xenoss.sdkdevkit.android.core.services.a.a.f) obj, (com.moloco.sdk.xenoss.sdkdevkit.android.core.services.a.a.f) obj2);
            case 17:
                return h$b.a((Function0) obj4, (com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.dec.e) obj3, (Offset) obj, (Offset) obj2);
            // Any code not matched above lands here, so an unknown code still calls this method
            // and applies its casts.
            default:
                return k$g.a((Function0) obj4, (com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.linear.k) obj3, (Offset) obj, (Offset) obj2);
        }
    }
}
