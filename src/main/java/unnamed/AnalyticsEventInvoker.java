/*
 * Carries one analytics event for a listener set. The constructor captures an event time, a window
 * index, two millisecond positions and a kind. invoke later passes those same values, together
 * with each listener it is given, to one of two static DefaultAnalyticsCollector methods chosen by
 * kind.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class AnalyticsEventInvoker implements ListenerSet.Event
{
    public final int kind;
    public final AnalyticsListener.EventTime eventTime;
    public final int windowIndex;
    public final long startPositionMs;
    public final long endPositionMs;
    
    public AnalyticsEventInvoker(final AnalyticsListener.EventTime eventTime, final int windowIndex, final long startPositionMs, final long endPositionMs, final int kind) {
        this.kind = kind;
        this.eventTime = eventTime;
        this.windowIndex = windowIndex;
        this.startPositionMs = startPositionMs;
        this.endPositionMs = endPositionMs;
    }
    
    @Override
    public final void invoke(final Object o) {
        // Only kind 0 takes the first branch, and any other value, such as 1 or -5, takes the
        // default one. Casting o to AnalyticsListener throws ClassCastException for any other
        // listener type.
        switch (this.kind) {
            case 0: {
                final long n = this.endPositionMs;
                DefaultAnalyticsCollector.O(this.eventTime, this.windowIndex, this.startPositionMs, n, (AnalyticsListener)o);
                return;
            }
            default: {
                final long n2 = this.endPositionMs;
                DefaultAnalyticsCollector.d0(this.eventTime, this.windowIndex, this.startPositionMs, n2, (AnalyticsListener)o);
                return;
            }
        }
    }
}
