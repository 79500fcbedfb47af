/*
 * One class that implements several unrelated callback interfaces and stores four untyped
 * arguments at construction. Most callbacks cast those arguments to the types their target needs
 * and pass them, with the callback's own parameters, to a static helper. Each instance therefore
 * works only for the callback whose expected types match what its creator stored; on any other
 * callback the casts throw. The track-selection callback b does its own work: it derives a size
 * cap from a viewport and returns one track entry per format.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Point;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import com.applovin.mediation.MaxDebuggerAdUnitDetailActivity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.Executor;

public final class MultiCallbackRouter implements OnFailureListener, UserMessagingPlatform.OnConsentFormLoadSuccessListener,
        com.applovin.impl.sdk.d.c, io.bidmachine.media3.exoplayer.trackselection.m, com.applovin.impl.w2.a,
        com.applovin.impl.d.b {
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    /**
     * Each callback reads the four stored arguments in a fixed position order, and the expected
     * type at each position differs from callback to callback.
     */
    public MultiCallbackRouter(Object firstArg, Object secondArg, Object thirdArg, Object fourthArg) {
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    @Override
    public final void a(Activity activity) {
        // The activity must be a MaxDebuggerAdUnitDetailActivity, or the cast throws before the
        // helper is called.
        com.applovin.impl.l.b((com.applovin.impl.v2) this.firstArg, (com.applovin.impl.n) this.secondArg,
                (com.applovin.impl.o) this.thirdArg, (com.applovin.impl.sdk.l) this.fourthArg,
                (MaxDebuggerAdUnitDetailActivity) activity);
    }

    @Override
    public final void a(com.applovin.impl.n2 settings, com.applovin.impl.v2 version) {
        // Same pattern as a(Activity), but here the first two arguments are expected in a
        // different type order.
        com.applovin.impl.l.d((com.applovin.impl.l) this.firstArg, (com.applovin.impl.sdk.l) this.secondArg,
                (com.applovin.impl.n) this.thirdArg, (com.applovin.impl.o) this.fourthArg, settings, version);
    }

    @Override
    public final void a(com.applovin.impl.sdk.ad.b adUnit, String adUnitId) {
        // Casts all four arguments to sdk-side types, then passes the ad unit and its id through
        // unchanged.
        com.applovin.impl.sdk.e.a((com.applovin.impl.sdk.e) this.firstArg, (com.applovin.impl.sdk.e.a) this.secondArg,
                (com.applovin.impl.sdk.d.a) this.thirdArg, (com.applovin.impl.u) this.fourthArg, adUnit, adUnitId);
    }

    /**
     * Called once per track group. It returns the group's entries in format order, each marked
     * with whether it fits the size cap.
     */
    @Override
    public final ImmutableSequence b(int groupIndex, io.bidmachine.media3.common.o0 trackGroups, int[] formatSupport) {
        io.bidmachine.media3.exoplayer.trackselection.i parameters = (io.bidmachine.media3.exoplayer.trackselection.i) this.firstArg;
        String label = (String) this.secondArg;
        int[] trackOverrides = (int[]) this.thirdArg;
        // fixedSize may be null; then both limits come from the parameters object.
        Point fixedSize = (Point) this.fourthArg;

        // groupIndex must be a valid index into trackOverrides, or this throws
        // ArrayIndexOutOfBoundsException.
        int override = trackOverrides[groupIndex];
        int maxWidth = fixedSize != null ? fixedSize.x : parameters.e;
        int maxHeight = fixedSize != null ? fixedSize.y : parameters.f;
        boolean allowExceed = parameters.h_2;
        int minimalSelectionArea = Integer.MAX_VALUE;
        // If either limit is Integer.MAX_VALUE there is no cap. The search is skipped and every
        // format passes withinLimit.
        if (maxWidth != Integer.MAX_VALUE && maxHeight != Integer.MAX_VALUE) {
            // Smallest area among formats that nearly fill the viewport
            for (int i = 0; i < trackGroups.a_4; i++) {
                io.bidmachine.media3.common.n format = trackGroups.d[i];
                int width = format.u_2;
                int height = format.v;
                if (width > 0 && height > 0) {
                    int tw;
                    int th;
                    // When the flag allows it and the format's orientation differs from the
                    // viewport's, the viewport is swapped. For example, a 1080x1920 format against
                    // a 1920x1080 viewport is compared with a 1080x1920 target.
                    if (allowExceed && width > height != maxWidth > maxHeight) {
                        tw = maxHeight;
                        th = maxWidth;
                    } else {
                        tw = maxWidth;
                        th = maxHeight;
                    }
                    // Cross-multiplying compares aspect ratios without dividing: width*th >=
                    // height*tw means the format is at least as wide as the target. The fitted
                    // size then takes the full target width, and its height is derived from the
                    // two products.
                    int produceWidth = width * th;
                    int produceHeight = height * tw;
                    Point closestSize;
                    if (produceWidth >= produceHeight) {
                        closestSize = new Point(tw, io.bidmachine.media3.common.util.u.f(produceHeight, width));
                    } else {
                        closestSize = new Point(io.bidmachine.media3.common.util.u.f(produceWidth, height), th);
                    }
                    int area = width * height;
                    // A format qualifies when both sides reach 98% of the fitted size, truncated.
                    // For example, a fitted width of 1280 needs width >= (int) 1254.4 = 1254. The
                    // smallest qualifying pixel area becomes the cap.
                    if (width >= (int)(closestSize.x * 0.98F) && height >= (int)(closestSize.y * 0.98F) && area < minimalSelectionArea) {
                        minimalSelectionArea = area;
                    }
                }
            }
        } else {
            minimalSelectionArea = Integer.MAX_VALUE;
        }
        SequenceBuilder builder = BaseSequence.builder();
        for (int i = 0; i < trackGroups.a_4; i++) {
            io.bidmachine.media3.common.n format = trackGroups.d[i];
            int width = format.u_2;
            int height = format.v;
            int area;
            // A side of -1 marks an unknown dimension and gives area -1. Such formats pass only
            // when no cap was found.
            if (width != -1 && height != -1) {
                area = width * height;
            } else {
                area = -1;
            }
            // Formats larger than the cap are still added, only with withinLimit false. For
            // example, with a cap of 921600, a 1920x1080 format (2073600) is flagged.
            boolean withinLimit = minimalSelectionArea == Integer.MAX_VALUE || (area != -1 && area <= minimalSelectionArea);
            // formatSupport needs an entry for every format in the group. Every entry gets the
            // same group override and label.
            builder.add(new io.bidmachine.media3.exoplayer.trackselection.o(groupIndex, trackGroups, i, parameters,
                    formatSupport[i], label, override, withinLimit));
        }
        return builder.build();
    }

    @Override
    public final void onConsentFormLoadSuccess(ConsentForm form) {
        // The form comes from the callback, and the other four values are the ones stored at
        // construction.
        com.applovin.impl.privacy.cmp.a.e((com.applovin.impl.privacy.cmp.a) this.firstArg,
                (com.applovin.impl.privacy.cmp.a.a_2) this.secondArg, (FormError) this.thirdArg,
                (com.applovin.impl.m0) this.fourthArg, form);
    }

    @Override
    public final void onFailure(Exception exception) {
        // Forwards the failure exception last, after the provider, cancellation signal, executor
        // and callback taken from the stored arguments.
        CredentialProviderPlayServicesImpl.$r8$lambda$DXdUqnt3NaHNieUz1yrHmEmv_IE((CredentialProviderPlayServicesImpl) this.firstArg, (CancellationSignal) this.secondArg, (Executor) this.thirdArg, (CredentialManagerCallback) this.fourthArg, exception);
    }
}
