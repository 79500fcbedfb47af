/*
 * Listens for the AUDIO_BECOMING_NOISY broadcast and, for that action only, posts itself to
 * handler; when run there it calls onAudioBecomingNoisy on audioListener. Broadcasts with other
 * actions are ignored.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Calls onAudioBecomingNoisy() on the listener when audio is becoming noisy.
 */
public final class AudioBecomingNoisyReceiver extends BroadcastReceiver implements Runnable {
    public final NoisyAudioMonitor owner;
    public final Handler handler;
    public final com.google.android.exoplayer2.a audioListener;

    public AudioBecomingNoisyReceiver(NoisyAudioMonitor owner, Handler handler, com.google.android.exoplayer2.a listener) {
        super();
        this.owner = owner;
        this.handler = handler;
        this.audioListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
            this.handler.post(this);
        }
    }

    @Override
    public void run() {
        // Checked when the posted task runs, not when the broadcast arrives, so the callback is
        // dropped if owner.registered has become false in between.
        if (this.owner.registered) {
            this.audioListener.onAudioBecomingNoisy();
        }
    }
}
