/*
 * Implements a two-argument Kotlin function whose behaviour is fixed at construction by an integer
 * selector. invoke casts both arguments to the types its selector expects, then either computes
 * the result in place or passes them to a static helper and returns its value, so wrong argument
 * types only fail as a ClassCastException when invoke runs. Selectors outside 0 to 28, negative
 * ones included, take the default branch.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.inmobi.unification.sdk.model.initialization.TimeoutConfigurations;
import com.mbridge.msdk.out.Campaign;
import com.unity3d.services.core.network.domain.CleanupDirectory;

import io.cloudx.adapter.bidmachine.BidMachineAdViewAdapter;
import io.cloudx.adapter.mintegral.MintegralNativeAdapter;
import io.cloudx.adapter.moloco.MolocoMetricsBacklogPruner;
import io.cloudx.sdk.CloudXLogger;
import io.cloudx.sdk.internal.StartupWarm;
import io.cloudx.sdk.internal.ads.nativead.CloudXRendererNativeAd;
import io.cloudx.sdk.internal.httpclient.HttpExtensionsKt;
import io.cloudx.sdk.internal.mediator.MediatorMetadataResolver;
import io.cloudx.sdk.internal.renderer.vast.VastBidBanner;
import io.cloudx.sdk.internal.renderer.vast.VastWebView;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.reflect.KClass;

import kotlinx.coroutines.CoroutineContextKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.ThreadContextElement;
import kotlinx.coroutines.debug.internal.ConcurrentWeakMap;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ThreadContextKt;
import kotlinx.serialization.SerializersCacheKt;

import okhttp3.Response;

import org.json.JSONObject;

/**
 * Function2 whose behaviour is chosen by a selector.
 */
public final class DispatchingFunction implements Function2 {
    public final int selector;

    public DispatchingFunction(int selector) {
        this.selector = selector;
    }

    /**
     * The argument is never read or stored; this constructor only pins the selector to 13, the
     * retry delay calculation.
     */
    public DispatchingFunction(BackoffConfig factory) {
        this.selector = 13;
    }

    @Override
    public Object invoke(Object first, Object second) {
        switch (this.selector) {
            case 0: {
                CharSequence sequence = (CharSequence) first;
                // Unboxing a null second throws NullPointerException, and an index outside the
                // sequence throws IndexOutOfBoundsException from charAt.
                int index = (Integer) second;
                Objects.requireNonNull(sequence);
                return sequence.charAt(index);
            }
            case 1:
                return BidMachineAdViewAdapter.a((String) first, (io.bidmachine.banner.g) second);
            case 2: {
                HttpMethod channelId = (HttpMethod) first;
                int index = (Integer) second;
                Objects.requireNonNull(channelId);
                // Same character lookup as case 0, but on the HttpMethod's name field.
                return channelId.name.charAt(index);
            }
            case 3:
                return CleanupDirectory.a((Pair) first, (File) second);
            case 4: {
                View vPager = (View) first;
                CoroutineScope lifecycleScope = (CoroutineScope) second;
                return CloudXRendererNativeAd.a(vPager, lifecycleScope);
            }
            case 5: {
                String prefix = (String) first;
                CoroutineContext.Element element = (CoroutineContext.Element) second;
                Objects.requireNonNull(prefix);
                Objects.requireNonNull(element);
                // Works as a fold step for joining elements: starting from "" and folding A then B
                // gives "A", then "A, B", so no separator precedes the first element.
                return prefix.length() == 0 ? element.toString() : prefix + ", " + element;
            }
            case 6:
                return ConcurrentWeakMap.a(first, second);
            case 7:
                return ConcurrentWeakMap.b(first, second);
            case 8: {
                CoroutineContext context = (CoroutineContext) first;
                CoroutineContext.Element element = (CoroutineContext.Element) second;
                CoroutineContext result = element;
                Objects.requireNonNull(context);
                Objects.requireNonNull(result);
                // Removing the element's key first means an element whose key is already present
                // replaces the old one instead of being added twice.
                CoroutineContext remaining = context.minusKey(element.getKey());
                kotlin.coroutines.g empty = kotlin.coroutines.g.b;
                // If only g.b is left, the element itself is returned. Otherwise any value under
                // d.c9 is taken out and put on the right of the outermost c: with A and X (X under
                // d.c9) plus B, rest is A and the result is c(c(A, B), X); if B replaces A, rest
                // is g.b and the result is c(B, X).
                if (remaining != empty) {
                    // Keep the continuation interceptor as the outermost element.
                    InterceptorKey interceptorKey = kotlin.coroutines.d.c9;
                    kotlin.coroutines.d interceptor = (kotlin.coroutines.d) remaining.get(interceptorKey);
                    if (interceptor == null) {
                        result = new kotlin.coroutines.c(remaining, element);
                    } else {
                        CoroutineContext rest = remaining.minusKey(interceptorKey);
                        if (rest == empty) {
                            result = new kotlin.coroutines.c(result, interceptor);
                        } else {
                            result = new kotlin.coroutines.c(new kotlin.coroutines.c(rest, element), interceptor);
                        }
                    }
                }
                return result;
            }
            case 9:
                return CoroutineContextKt.c((Boolean) first, (CoroutineContext.Element) second);
            case 10:
                return CoroutineContextKt.b((CoroutineContext) first, (CoroutineContext.Element) second);
            case 11:
                return HttpExtensionsKt.a((Response) first, (String) second);
            case 12: {
                ConfigScope config = (ConfigScope) first;
                ConfigEntry entry = (ConfigEntry) second;
                // getClass() on each argument serves only as a null check; nothing else happens
                // and Unit.a is returned.
                config.getClass();
                entry.getClass();
                return Unit.a;
            }
            case 13: {
                RetryContext channelId = (RetryContext) first;
                int attempt = (Integer) second;
                // The first argument is only null-checked; the delay depends on attempt alone.
                channelId.getClass();
                // Exponential backoff capped at 60 seconds, plus random jitter.
                long delay = Math.min((long) (Math.pow(2.0, attempt - 1) * 1000.0), 60000L);
                RandomSource.companion.getClass();
                return RandomSource.defaultSource.nextLong(1000L) + delay;
            }
            case 14:
                return MediatorMetadataResolver.a((String) first, (CloudXLogger) second);
            case 15:
                return MintegralNativeAdapter.c((Map) first, (Context) second);
            case 16:
                return MintegralNativeAdapter.b((Context) first, (Campaign) second);
            case 17:
                return MintegralNativeAdapter.f((Context) first, (Campaign) second);
            case 18: {
                String name = (String) first;
                // Arguments are handed over in reverse order: the Integer first, then the String.
                return MolocoMetricsBacklogPruner.b((Integer) second, name);
            }
            case 19:
                return SafeCollector.a((Integer) first, (CoroutineContext.Element) second);
            case 20:
                return SerializersCacheKt.e((KClass) first, (List) second);
            case 21:
                return SerializersCacheKt.d((KClass) first, (List) second);
            case 22:
                return StartupWarm.f((String) first, (Function0) second);
            case 23:
                return ThreadContextKt.b(first, (CoroutineContext.Element) second);
            case 24:
                return ThreadContextKt.a((ThreadContextElement) first, (CoroutineContext.Element) second);
            case 25:
                // The second argument is unboxed to int, so a null there throws
                // NullPointerException.
                return TimeoutConfigurations.a((JSONObject) first, ((Integer) second).intValue());
            case 26:
                return VastBidBanner.a((Context) first, (VastWebView) second);
            case 27:
                return VastBidBanner.d((View) first, (CoroutineScope) second);
            case 28: {
                com.chartboost.sdk.impl.da ptr = (com.chartboost.sdk.impl.da) first;
                return com.chartboost.sdk.impl.ba.a(ptr, (ViewGroup) second);
            }
            default:
                // The default unboxes first as a long; any selector without its own case, such as
                // 29 or -1, lands here.
                return com.moloco.sdk.internal.error.crash.anr.d.a(((Long) first).longValue(), (String) second);
        }

    }
}
