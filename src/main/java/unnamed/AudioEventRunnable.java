/*
 * Runnable that hands a captured event dispatcher and decoder counters to one of two static
 * EventDispatcher methods. The method is chosen by an action code fixed at construction, so the
 * call can be posted elsewhere and run later.
 */
package unnamed;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;

public final class AudioEventRunnable implements Runnable {
    public final int action;
    public final DecoderCounters counters;
    public final AudioRendererEventListener.EventDispatcher dispatcher;

    public AudioEventRunnable(AudioRendererEventListener.EventDispatcher dispatcher, DecoderCounters counters, int action) {
        this.action = action;
        this.dispatcher = dispatcher;
        this.counters = counters;
    }

    @Override
    public final void run() {
        int index = this.action;
        DecoderCounters decoderCounters = this.counters;
        AudioRendererEventListener.EventDispatcher eventDispatcher = this.dispatcher;
        // Only action 0 selects e; any other value, not just 1, selects i.
        switch (index) {
            case 0:
                AudioRendererEventListener.EventDispatcher.e(eventDispatcher, decoderCounters);
                return;
            default:
                AudioRendererEventListener.EventDispatcher.i(eventDispatcher, decoderCounters);
                return;
        }
    }
}
