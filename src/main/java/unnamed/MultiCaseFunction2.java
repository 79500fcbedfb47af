/*
 * Two-argument Kotlin function that captures five values and, when invoked, joins them with its
 * two call arguments and passes all seven to a static helper chosen by kind. Kind 0 pairs a
 * MolocoMediationAdapter setup with a NativeAd and AdCreateError; kind 1 pairs a Handler, two
 * strings and a MolocoUnityLoadCallback with an InterstitialAd and AdCreateError; any other kind
 * handles a BillingResult and purchase list. The helper's return value is passed straight back.
 */
package unnamed;

import android.app.Activity;
import android.os.Handler;

import com.android.billingclient.api.BillingResult;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.mediation.adapters.MolocoMediationAdapter;
import com.moloco.sdk.internal.unity_bridge.MolocoUnityLoadCallback;
import com.moloco.sdk.publisher.InterstitialAd;
import com.moloco.sdk.publisher.MolocoAdError;
import com.moloco.sdk.publisher.NativeAd;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MultiCaseFunction2 implements Function2 {

    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    public MultiCaseFunction2(Object object, Object object2, Object object3, Object object4, Object object5, int i) {
        this.kind = i;
        this.first = object;
        this.second = object2;
        this.third = object3;
        this.fourth = object4;
        this.fifth = object5;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Casts run per call, so the five constructor objects must arrive in the order the branch
        // expects; kind 0, for example, needs adapter, ad format, listener, response parameters
        // and activity as first to fifth.
        switch (this.kind) {
            case 0:
                return MolocoMediationAdapter.c((MolocoMediationAdapter) this.first, (MaxAdFormat) this.second, (MaxAdViewAdapterListener) this.third, (MaxAdapterResponseParameters) this.fourth, (Activity) this.fifth, (NativeAd) obj, (MolocoAdError.AdCreateError) obj2);
            case 1:
                return com.moloco.sdk.internal.unity_bridge.internal.a.a((Handler) this.first, (com.moloco.sdk.internal.unity_bridge.internal.a) this.second, (String) this.third, (String) this.fourth, (MolocoUnityLoadCallback) this.fifth, (InterstitialAd) obj, (MolocoAdError.AdCreateError) obj2);
            default:
                // The default branch expects a CancelFlag, an AtomicInteger, the k40 instance, a
                // Function1 and a LinkedHashMap, while the call's own arguments supply the
                // BillingResult and purchase list.
                CancelFlag cancelFlag = (CancelFlag) this.first;
                AtomicInteger atomicInteger = (AtomicInteger) this.second;
                com.inmobi.media.k40 purchasesHandler = (com.inmobi.media.k40) this.third;
                Function1 function1 = (Function1) this.fourth;
                LinkedHashMap linkedHashMap = (LinkedHashMap) this.fifth;
                BillingResult billingResult = (BillingResult) obj;
                List purchases = (List) obj2;
                return com.inmobi.media.k40.a(cancelFlag, atomicInteger, purchasesHandler, function1, linkedHashMap, billingResult, purchases);
        }
    }
}
