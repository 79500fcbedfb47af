/*
 * Packs an analytics event time, a name and two long values into a ListenerSet event, so
 * ListenerSet can hand the same captured arguments to each AnalyticsListener it invokes. The kind
 * fixed at construction picks which DefaultAnalyticsCollector static helper receives them.
 */
package unnamed;

import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;

public final class AnalyticsEventNotifier implements ListenerSet.Event {

    public final int kind;

    public final AnalyticsListener.EventTime eventTime;
    public final String name;
    public final long firstValue;
    public final long secondValue;

    public AnalyticsEventNotifier(AnalyticsListener.EventTime eventTime, String str, long j, long j2, int i) {
        this.kind = i;
        this.eventTime = eventTime;
        this.name = str;
        this.firstValue = j;
        this.secondValue = j2;
    }

    @Override
    public final void invoke(Object obj) {
        // Kind 0 routes to a0, and every other value, not just 1, falls through to g.
        switch (this.kind) {
            case 0:
                AnalyticsListener analyticsListener = (AnalyticsListener) obj;
                DefaultAnalyticsCollector.a0(this.eventTime, this.name, this.firstValue, this.secondValue, analyticsListener);
                return;
            default:
                AnalyticsListener analyticsListener2 = (AnalyticsListener) obj;
                DefaultAnalyticsCollector.g(this.eventTime, this.name, this.firstValue, this.secondValue, analyticsListener2);
                return;
        }
    }
}
