/*
 * Deferred event for the exoplayer2 listener set that holds an event time and an exception. When
 * invoked, it passes both, with the listener, to one of four static DefaultAnalyticsCollector
 * methods chosen by the type given at construction.
 */
package unnamed;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.util.ListenerSet;

public final class ErrorEventDispatch implements ListenerSet.Event {
    public final int eventType;
    public final AnalyticsListener.EventTime eventTime;
    public final Exception error;

    public ErrorEventDispatch(AnalyticsListener.EventTime eventTime, Exception error, int eventType) {
        this.eventType = eventType;
        this.eventTime = eventTime;
        this.error = error;
    }

    @Override
    public final void invoke(Object listener) {
        // The listener set must hold exoplayer2 AnalyticsListener instances, or this cast throws.
        AnalyticsListener analyticsListener = (AnalyticsListener) listener;
        // Types 0, 1 and 2 each have their own handler. Any other value, such as 3 or -1, reaches
        // the last handler, so an unexpected type is not rejected.
        switch (this.eventType) {
            case 0:
                DefaultAnalyticsCollector.Y(this.eventTime, this.error, analyticsListener);
                break;
            case 1:
                DefaultAnalyticsCollector.v(this.eventTime, this.error, analyticsListener);
                break;
            case 2:
                DefaultAnalyticsCollector.d(this.eventTime, this.error, analyticsListener);
                break;
            default:
                DefaultAnalyticsCollector.f0(this.eventTime, this.error, analyticsListener);
                break;
        }
    }
}
