/*
 * Builds a MediaCodec adapter from a codec configuration, choosing between two builders by
 * platform level and a device feature. One builder is an asynchronous adapter whose two thread
 * suppliers are keyed by track type; the other is a MapperTasks-based fallback. The constructor's
 * kind only decides whether the given context or its application context is kept.
 */
package io.bidmachine;

import android.content.Context;

import io.bidmachine.ads.networks.adaptiverendering.AdaptiveRenderingTasks;
import io.bidmachine.displays.mapper.MapperTasks;
import io.bidmachine.media3.common.MimeTypes;
import io.bidmachine.media3.common.util.Util;
import io.bidmachine.media3.exoplayer.mediacodec.MediaCodecAdapter;
import io.bidmachine.media3.exoplayer.mediacodec.j;

import java.io.IOException;

import unnamed.CodecConfiguration;
import unnamed.TrackThreadSupplier;

public final class CodecAdapterFactory implements j {
    public final Context context;

    /**
     * Kind 1 keeps the given context as is; any other kind stores the application context, so a
     * null context throws there.
     */
    public CodecAdapterFactory(Context context, int kind) {
        switch (kind) {
            case 1:
                this.context = context;
                return;
            default:
                this.context = context.getApplicationContext();
                return;
        }
    }

    @Override
    public MediaCodecAdapter v(CodecConfiguration configuration) throws IOException {
        int sdkInt = Util.SDK_INT;
        // Asynchronous adapters from API 31, or from API 28 on Amazon TV devices
        if (sdkInt >= 23 && (sdkInt >= 31 || (this.context != null && sdkInt >= 28 && this.context.getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen")))) {
            // The track type comes from the format's MIME type and is put in the message and
            // passed to both thread suppliers.
            int trackType = MimeTypes.getTrackType(((io.bidmachine.media3.common.n) configuration.format).n);
            io.bidmachine.media3.common.util.a.s("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + Util.getTrackTypeString(trackType));
            AdaptiveRenderingTasks adaptiveRenderingTasks = new AdaptiveRenderingTasks(12, new TrackThreadSupplier(trackType, 4), false, new TrackThreadSupplier(trackType, 5));
            return adaptiveRenderingTasks.v(configuration);
        }
        // Fallback for every other case, including a null context below API 31.
        return new MapperTasks(15).v(configuration);
    }
}
