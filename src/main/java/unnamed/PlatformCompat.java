/*
 * Static wrappers over Android platform calls: receiver registration, MediaPlayer seeks in each
 * seek mode, one-shot vibration and a timestamp formatter.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.VibrationEffect;
import android.webkit.WebView;

import java.time.format.DateTimeFormatter;

public abstract class PlatformCompat {
    public static void registerBillingReceiver(Context context, BillingBroadcastReceiver receiver, IntentFilter intentFilter, int i) {
        // Only senders holding the Play billing broadcast permission can deliver to this receiver,
        // and the flags in i pass through unchanged.
        context.registerReceiver(receiver, intentFilter, "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST", null, i);
    }

    public static void seekToNextSync(MediaPlayer mediaPlayer, long j) {
        // The seek mode constants are 0 for previous sync, 1 for next sync, 2 for closest sync and
        // 3 for closest, matching the wrapper names.
        mediaPlayer.seekTo(j, 1);
    }

    public static void seekToClosestSync(MediaPlayer mediaPlayer, long j) {
        mediaPlayer.seekTo(j, 2);
    }

    public static void seekToClosest(MediaPlayer mediaPlayer, long j) {
        mediaPlayer.seekTo(j, 3);
    }

    public static VibrationEffect createOneShotVibration(int i, long j) {
        // The parameter order is swapped here: i is the amplitude and j is the duration in
        // milliseconds.
        return VibrationEffect.createOneShot(j, i);
    }

    public static DateTimeFormatter createIsoDateTimeFormatter() {
        // ISO-8601 style with milliseconds and a colon-separated zone offset, printed as Z when
        // the offset is zero.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    }

    public static void registerReceiver(Context context, BillingBroadcastReceiver receiver, IntentFilter intentFilter, int i) {
        context.registerReceiver(receiver, intentFilter, i);
    }

    public static void seekToPreviousSync(MediaPlayer mediaPlayer, long j) {
        mediaPlayer.seekTo(j, 0);
    }

    public static void ensureWebViewClient(WebView webView) {
        webView.getWebViewClient();
    }
}
