/*
 * Thin wrappers over single platform calls. Most read one MediaFormat key and give a fallback when
 * the key is absent. The others create a surface transaction, set a render node's camera distance,
 * or set or clear a notification manager's delegate.
 */
package unnamed;

import android.app.NotificationManager;
import android.graphics.RenderNode;
import android.media.MediaFormat;
import android.view.SurfaceControl;

public abstract class MediaFormatUtils {
    public static int getEncoderDelay(MediaFormat format) {
        // Missing encoder delay, padding and rotation read as 0, while missing height, max input
        // size, PCM encoding and sample rate read as -1. Callers must therefore know which
        // fallback a getter uses before testing for absence.
        return format.getInteger("encoder-delay", 0);
    }

    public static int getEncoderPadding(MediaFormat format) {
        return format.getInteger("encoder-padding", 0);
    }

    public static float getPixelAspectRatio(MediaFormat format) {
        // A missing ratio reads as 1.0, meaning square pixels.
        return format.getFloat("pixel-width-height-ratio-float", 1.0F);
    }

    public static int getHeight(MediaFormat format) {
        return format.getInteger("height", -1);
    }

    public static long getSubsampleOffsetUs(MediaFormat format) {
        // Long.MAX_VALUE stands for a missing offset, so adding anything to it overflows.
        return format.getLong("subsample-offset-us-long", Long.MAX_VALUE);
    }

    public static SurfaceControl.Transaction createTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static void enableGmsDelegate(NotificationManager manager) {
        // Sets a fixed package name as the delegate. clearNotificationDelegate undoes this by
        // passing null.
        manager.setNotificationDelegate("com.google.android.gms");
    }

    public static void applyCameraDistance(RenderNode node, float value) {
        node.setCameraDistance(value);
    }

    public static int getMaxInputSize(MediaFormat format) {
        return format.getInteger("max-input-size", -1);
    }

    public static void clearNotificationDelegate(NotificationManager manager) {
        manager.setNotificationDelegate(null);
    }

    public static int getPcmEncoding(MediaFormat format) {
        return format.getInteger("exo-pcm-encoding", -1);
    }

    public static int getRotationDegrees(MediaFormat format) {
        return format.getInteger("rotation-degrees", 0);
    }

    public static int getSampleRate(MediaFormat format) {
        return format.getInteger("sample-rate", -1);
    }
}
