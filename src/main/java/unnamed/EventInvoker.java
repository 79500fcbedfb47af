/*
 * Passes one stored float to each analytics listener, and serves two listener-set interfaces
 * through a single class. Kind 0 treats data and the listener as media3 types and calls the media3
 * collector. Any other kind uses the ExoPlayer 2 types and collector. An instance's kind must
 * match the listener set it is run by.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class EventInvoker implements ListenerSet.Event, com.google.android.exoplayer2.util.ListenerSet.Event {
    public final int kind;
    public final Object data;
    public final float value;
    public EventInvoker(Object data, float value, int kind) {
        this.kind = kind;
        this.data = data;
        this.value = value;
    }

    @Override
    public final void invoke(Object listener) {
        // If kind and the listener set's types disagree, the casts below throw ClassCastException.
        switch (this.kind) {
            case 0: {
                AnalyticsListener.EventTime eventTime = (AnalyticsListener.EventTime) this.data;
                AnalyticsListener analyticsListener = (AnalyticsListener) listener;
                DefaultAnalyticsCollector.D(eventTime, this.value, analyticsListener);
                return;
            }
            default: {
                com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime eventTime = (com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime) this.data;
                com.google.android.exoplayer2.analytics.AnalyticsListener analyticsListener = (com.google.android.exoplayer2.analytics.AnalyticsListener) listener;
                com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector.w(eventTime, this.value, analyticsListener);
                return;
            }
        }
    }
}
