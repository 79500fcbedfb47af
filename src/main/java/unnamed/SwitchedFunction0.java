/*
 * No-argument Kotlin function that captures two objects and, on invoke, casts them to the types
 * the chosen kind expects and returns the result of one of thirty branches. Most branches forward
 * the pair to a static helper in another library. Two compute inline: kind 1 runs a single regex
 * search, and kind 4 extracts a URL path. Any kind above 28, or below 0, falls to the default
 * branch.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.compose.runtime.MutableState;
import androidx.lifecycle.Lifecycle;

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.chartboost.sdk.ads.Interstitial;
import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.moloco.sdk.internal.D;
import com.moloco.sdk.publisher.MolocoInitStatus;
import com.moloco.sdk.publisher.MolocoInitializationListener;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.U$a;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.U$a$a;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.U$b;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.l$b$a;
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.w$a;
import com.unity3d.services.core.di.UnityAdsModule;
import com.vungle.ads.NativeAd;

import io.cloudx.adapter.pangle.PangleNativeAdapter;
import io.cloudx.adapter.pangle.PangleNativeAdapter$createLoadListener$1;
import io.cloudx.adapter.vungle.VungleNativeAdapter;
import io.cloudx.sdk.internal.renderer.vast.media.VastMediaCache;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import kotlinx.serialization.SealedClassSerializer;

public final class SwitchedFunction0 implements Function0 {

    public final int kind;
    public final Object first;
    public final Object second;

    public SwitchedFunction0(int i, Object object, Object object2) {
        this.kind = i;
        this.first = object;
        this.second = object2;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                // Each branch casts first and second in the order its helper's parameters need, so
                // building with the wrong kind surfaces only here, as a ClassCastException.
                return PangleNativeAdapter$createLoadListener$1.b((PangleNativeAdapter) this.first, (PAGNativeAd) this.second);
            case 1:
                // Builds a Matcher over the second object, which is also kept for the result.
                Matcher matcher = ((Regex) this.first).b.matcher((CharSequence) this.second);
                matcher.getClass();
                // find(0) resets the matcher and searches from index 0, so pattern \d+ on ab12
                // matches 12 at 2 to 4, and no match anywhere returns null.
                if (!matcher.find(0)) {
                    return null;
                }
                // Reaching here means find succeeded, so the matcher's state describes the first
                // match.
                return new RegexMatchResult(matcher, (CharSequence) this.second);
            case 2:
                return SealedClassSerializer.c((String) this.first, (SealedClassSerializer) this.second);
            case 3:
                return UnityAdsModule.c((Context) this.first, (String) this.second);
            case 4: {
                // Case 4 returns the path of request.url only when schemeList is non-empty;
                // otherwise, or when no slash follows the authority, it returns an empty string.
                ArrayList schemeList = (ArrayList) this.first;
                HttpRequestInfo request = (HttpRequestInfo) this.second;
                String url = request.url;
                if (!schemeList.isEmpty()) {
                    // Skip past "<protocol>://" and take the part from the next '/' up to '?' or '#'.
                    int index = StringsKt.K(url, '/', request.protocol.name.length() + 3, 4);
                    if (index != -1) {
                        char[] keyword = new char[]{'?', '#'};
                        // end is the first '?' or '#' at or after index, and -1 means the path
                        // runs to the end of url.
                        int end = StringsKt.M(url, keyword, index);
                        return end == -1 ? url.substring(index) : url.substring(index, end);
                    }
                }
                return "";
            }
            case 5:
                VastMediaCache vastMediaCache = (VastMediaCache) this.first;
                File cachedFile = (File) this.second;
                return VastMediaCache.a(vastMediaCache, cachedFile);
            case 6:
                return VungleNativeAdapter.a((VungleNativeAdapter) this.first, (NativeAd) this.second);
            case 7:
                return com.inmobi.media.c.a((com.inmobi.media.c) this.first, (com.inmobi.media.od) this.second);
            case 8:
                return com.chartboost.sdk.impl.c1.a((com.chartboost.sdk.impl.a8) this.first, (com.chartboost.sdk.impl.c1) this.second);
            case 9:
                return D.a((View) this.first, (D) this.second);
            case 10:
                return com.moloco.sdk.internal.publisher.y.b((MolocoInitializationListener) this.first, (MolocoInitStatus) this.second);
            case 11:
                return U$a.a((View) this.first, (U$a$a) this.second);
            case 12:
                return U$b.a((Lifecycle) this.first, (com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.c0) this.second);
            case 13:
                return com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.ad.a.a((String) this.first, (com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.templates.ad.a) this.second);
            case 14:
                // Argument order varies by branch: kind 13 passes the String first, while kind 14
                // passes it second after a Function1.
                return com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.a.a((Function1) this.first, (String) this.second);
            case 15:
                return com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.e.a((com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ui.e) this.first, (Function0) this.second);
            case 16:
                return com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.e.a((com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.e) this.first, (com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.e.a) this.second);
            case 17:
                return l$b$a.a((View) this.first, (com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.l) this.second);
            case 18:
                return w$a.a((View) this.first, (com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.d0) this.second);
            case 19:
                return com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.webview.b.a((MutableState) this.first, (Function0) this.second);
            case 20:
                return com.chartboost.sdk.impl.db.a((InterstitialCallback) this.first, (Interstitial) this.second);
            case 21:
                return com.inmobi.media.gl0.a((View) this.first, (com.inmobi.media.fl0) this.second);
            case 22:
                return com.chartboost.sdk.impl.i.a((com.chartboost.sdk.impl.i) this.first, (com.chartboost.sdk.impl.c0) this.second);
            case 23:
                return com.inmobi.media.nn0.a((View) this.first, (com.inmobi.media.mn0) this.second);
            case 24:
                return com.chartboost.sdk.impl.qg.a((RewardedCallback) this.first, (Rewarded) this.second);
            case 25:
                return com.inmobi.media.r.a((Context) this.first, (com.inmobi.media.l) this.second);
            case 26:
                return com.chartboost.sdk.impl.s1.a((com.chartboost.sdk.impl.s1) this.first, (com.chartboost.sdk.impl.jf) this.second);
            // Kind 27 calls s1.a like kind 26 but with a Function1 first, which selects a
            // different overload by argument types.
            case 27:
                return com.chartboost.sdk.impl.s1.a((Function1) this.first, (com.chartboost.sdk.impl.s1) this.second);
            case 28:
                return com.chartboost.sdk.impl.uj.a((Context) this.first, (com.chartboost.sdk.impl.uj) this.second);
            // Every kind not listed, negatives and values above 28 included, lands here.
            default:
                return com.inmobi.media.x.b((com.inmobi.media.am) this.first, (Context) this.second);
        }
    }
}
