// Stand-in for ExoPlayer 2's TimestampAdjuster: turns 90 kHz stream timestamps into microseconds,
// offset so that the first one maps to the given first sample time.
package com.google.android.exoplayer2.util;

public final class TimestampAdjuster {
    private final long firstSampleTimestampUs;
    private long offsetUs;
    private boolean started;

    public TimestampAdjuster(long firstSampleTimestampUs) {
        this.firstSampleTimestampUs = firstSampleTimestampUs;
    }

    public long adjustTsTimestamp(long pts90Khz) {
        long timeUs = pts90Khz * 1_000_000L / 90_000L;
        if (!started) {
            offsetUs = firstSampleTimestampUs - timeUs;
            started = true;
        }
        return timeUs + offsetUs;
    }
}
