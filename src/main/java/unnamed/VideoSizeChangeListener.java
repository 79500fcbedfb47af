/*
 * Video-size listener that passes the player and the new width and height to one of three static
 * handlers, chosen by the kind and target fixed at construction.
 */
package unnamed;

import android.media.MediaPlayer;

public final class VideoSizeChangeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final int kind;
    public final Object target;

    public VideoSizeChangeListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        // Kinds 0 and 1 each have their own handler, and any other kind uses the last one. The
        // target must have the type that handler expects, or the cast throws.
        switch (this.kind) {
            case 0:
                com.vungle.ads.internal.ui.view.d.a((com.vungle.ads.internal.ui.view.d) this.target, mediaPlayer, width, height);
                break;
            case 1:
                com.inmobi.media.jw.a((com.inmobi.media.jw) this.target, mediaPlayer, width, height);
                break;
            default:
                com.inmobi.media.ts.a((com.inmobi.media.ts) this.target, mediaPlayer, width, height);
                break;
        }
    }
}
