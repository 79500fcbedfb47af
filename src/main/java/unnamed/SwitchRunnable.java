/*
 * Stores a target, up to three arguments and an index so that one of six static calls can run
 * later, on whatever thread executes the Runnable. Two constructors fix kind at 4 or 5. The other
 * two take kind from the caller, who must pick a kind whose branch in run casts the fields to the
 * types actually stored. Every field is final, so an instance repeats the same call each time it
 * runs.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.util.Pair;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.MBBidNativeHandler;

import io.cloudx.adapter.mintegral.MintegralNativeAdapter;
import io.cloudx.adapter.mintegral.MintegralNativeAdapter$createAdListener$1;
import io.cloudx.adapter.pangle.PangleNativeAdapter;
import io.cloudx.adapter.pangle.PangleNativeAdapter$createLoadListener$1;
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter;

public final class SwitchRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final int index;
    public final Object arg3;

    /**
     * Kind 4 layout: listener in arg1, sensor in arg2 and sdk in arg3, matching the casts in
     * branch 4.
     */
    public SwitchRunnable(com.applovin.impl.h0 owner, SensorEventListener listener, Sensor sensor, int index, com.applovin.impl.sdk.p sdk) {
        this.kind = 4;
        this.target = owner;
        this.arg1 = listener;
        this.arg2 = sensor;
        this.index = index;
        this.arg3 = sdk;
    }

    /**
     * Kind 5 is handled by the default branch. The pair goes in arg1 and is split into its two
     * parts in run.
     */
    public SwitchRunnable(io.bidmachine.media3.exoplayer.o0 owner, Pair pair, io.bidmachine.media3.exoplayer.source.s eventInfo, io.bidmachine.media3.exoplayer.source.x loadData, int index) {
        this.kind = 5;
        this.target = owner;
        this.arg1 = pair;
        this.arg2 = eventInfo;
        this.arg3 = loadData;
        this.index = index;
    }

    /**
     * Branches 0 and 3 read this layout: ad data in arg1, native ad in arg2 and text in arg3. Each
     * casts these fields to its own ad types.
     */
    public SwitchRunnable(CloudXNativeAdAdapter adapter, Object adData, int index, Object nativeAd, String text, int kind) {
        this.kind = kind;
        this.target = adapter;
        this.arg1 = adData;
        this.index = index;
        this.arg2 = nativeAd;
        this.arg3 = text;
    }

    /**
     * Branches 1 and 2 read this layout: data in arg1, license data in arg2 and format in arg3.
     * The two branches cast format to different Format types.
     */
    public SwitchRunnable(Object helper, int index, byte[] data, LicenseData licenseData, Object format, int kind) {
        this.kind = kind;
        this.target = helper;
        this.index = index;
        this.arg1 = data;
        this.arg2 = licenseData;
        this.arg3 = format;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        int index = this.index;
        Object arg3 = this.arg3;
        Object arg2 = this.arg2;
        Object arg1 = this.arg1;
        Object target = this.target;
        // Any kind above 4, or any negative kind, runs the default branch, which expects the
        // kind-5 layout.
        switch (kind) {
            case 0:
                MintegralNativeAdapter$createAdListener$1.b((MintegralNativeAdapter) target, (Campaign) arg1, index, (MBBidNativeHandler) arg2, (String) arg3);
                return;
            case 1:
                OfflineLicenseHelper.d((OfflineLicenseHelper) target, index, (byte[]) arg1, (LicenseData) arg2, (Format) arg3);
                return;
            case 2:
                com.google.android.exoplayer2.drm.OfflineLicenseHelper.e((com.google.android.exoplayer2.drm.OfflineLicenseHelper) target, index, (byte[]) arg1, (LicenseData) arg2, (com.google.android.exoplayer2.Format) arg3);
                return;
            case 3:
                PangleNativeAdapter$createLoadListener$1.c((PangleNativeAdapter) target, (PAGNativeAdData) arg1, index, (PAGNativeAd) arg2, (String) arg3);
                return;
            case 4:
                com.applovin.impl.h0.a((com.applovin.impl.h0) target, (SensorEventListener) arg1, (Sensor) arg2, index, (com.applovin.impl.sdk.p) arg3);
                return;
            default:
                io.bidmachine.media3.exoplayer.o0 owner = (io.bidmachine.media3.exoplayer.o0) target;
                Pair pair = (Pair) arg1;
                io.bidmachine.media3.exoplayer.source.s eventInfo = (io.bidmachine.media3.exoplayer.source.s) arg2;
                io.bidmachine.media3.exoplayer.source.x loadData = (io.bidmachine.media3.exoplayer.source.x) arg3;
                // The pair's first element is cast to Integer and its second to the b0 type. A
                // pair holding other types throws ClassCastException here.
                owner.c.h.q((Integer) pair.first, (io.bidmachine.media3.exoplayer.source.b0) pair.second, eventInfo, loadData, this.index);
                return;
        }
    }
}
