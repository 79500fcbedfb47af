/*
 * Deferred listener event that holds an event time and an audio track config. When the listener
 * set invokes it, it passes both, with the listener, to one of two static
 * DefaultAnalyticsCollector methods chosen by the type fixed at construction.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.audio.AudioSink;

public final class AudioConfigEventDispatch implements ListenerSet.Event {
    public final int eventType;
    public final AnalyticsListener.EventTime eventTime;
    public final AudioSink.AudioTrackConfig audioConfig;

    public AudioConfigEventDispatch(AnalyticsListener.EventTime eventTime, AudioSink.AudioTrackConfig audioConfig, int eventType) {
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.audioConfig = audioConfig;
    }

    @Override
    public final void invoke(Object listener) {
        // The listener set must hold AnalyticsListener instances, or this cast throws
        // ClassCastException.
        AnalyticsListener analyticsListener = (AnalyticsListener) listener;
        // Only type 0 selects the first handler. Any other value, such as 1 or -1, falls to the
        // default branch, so an unexpected type is routed there instead of failing.
        switch (this.eventType) {
            case 0:
                DefaultAnalyticsCollector.M(this.eventTime, this.audioConfig, analyticsListener);
                break;
            default:
                DefaultAnalyticsCollector.W(this.eventTime, this.audioConfig, analyticsListener);
                break;
        }
    }
}
