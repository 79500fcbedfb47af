/*
 * One-argument Transformer that takes a Clock and returns the result of one of two static
 * ExoPlayer.Builder methods, called with a captured AnalyticsCollector.
 */
package unnamed;

import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsCollector;

public final class ExoPlayerBuilderFunction implements Transformer {
    public final int kind;
    public final AnalyticsCollector analyticsCollector;

    public ExoPlayerBuilderFunction(AnalyticsCollector analyticsCollector, int kind) {
        this.kind = kind;
        this.analyticsCollector = analyticsCollector;
    }

    @Override
    public final Object apply(Object clock) {
        AnalyticsCollector analyticsCollector = this.analyticsCollector;
        Clock typedClock = (Clock) clock;
        // Kind 0 calls r, and every other kind, including negatives, calls o; an argument that is
        // not a Clock fails earlier, with ClassCastException at the cast.
        switch (this.kind) {
            case 0:
                return ExoPlayer.Builder.r(analyticsCollector, typedClock);
            default:
                return ExoPlayer.Builder.o(analyticsCollector, typedClock);
        }
    }
}
