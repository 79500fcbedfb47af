/*
 * Captures an ExoPlayer media-source event dispatcher, one listener, and a load event's info and
 * media data, then replays them through one static EventDispatcher method when run. The kind
 * chosen at construction selects f, c or a, so one Runnable class serves all three calls.
 */
package unnamed;

import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

public final class LoadEventDispatchTask implements Runnable {

    public final int kind;

    public final MediaSourceEventListener.EventDispatcher dispatcher;
    /**
     * The single listener this task delivers to, passed along with the dispatcher on every branch.
     */
    public final MediaSourceEventListener listener;
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;

    public LoadEventDispatchTask(MediaSourceEventListener.EventDispatcher eventDispatcher, MediaSourceEventListener mediaSourceEventListener, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int i) {
        this.kind = i;
        this.dispatcher = eventDispatcher;
        this.listener = mediaSourceEventListener;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public final void run() {
        // Only 0 and 1 are matched explicitly; every other kind, negatives included, runs a.
        switch (this.kind) {
            case 0:
                MediaSourceEventListener.EventDispatcher.f(this.dispatcher, this.listener, this.loadEventInfo, this.mediaLoadData);
                return;
            case 1:
                MediaSourceEventListener.EventDispatcher.c(this.dispatcher, this.listener, this.loadEventInfo, this.mediaLoadData);
                return;
            default:
                MediaSourceEventListener.EventDispatcher.a(this.dispatcher, this.listener, this.loadEventInfo, this.mediaLoadData);
                return;
        }
    }
}
