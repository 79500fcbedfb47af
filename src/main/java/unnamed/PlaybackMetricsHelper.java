/*
 * Static helpers that each wrap a single call on Android media metrics builders, LogSessionId or
 * ForegroundServiceStartNotAllowedException, so callers reach those platform types only through
 * these methods. The track setters change the given TrackChangeEvent builder in place.
 * withPlayerName and withPlayerVersion return the PlaybackMetrics builder, so calls can be
 * chained.
 */
package unnamed;

import android.app.ForegroundServiceStartNotAllowedException;
import android.media.metrics.LogSessionId;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.TrackChangeEvent;

public abstract class PlaybackMetricsHelper {
    public static void setPlaybackStreamType(final PlaybackMetrics.Builder builder, final int n) {
        // Passes the stream type code through unchanged, without checking it against the
        // platform's constants.
        builder.setStreamType(n);
    }

    public static String getExceptionMessage(final ForegroundServiceStartNotAllowedException ex) {
        return ex.getMessage();
    }

    public static void setTrackContainerMimeType(final TrackChangeEvent.Builder builder, final String containerMimeType) {
        builder.setContainerMimeType(containerMimeType);
    }

    public static void setTrackHeight(final TrackChangeEvent.Builder builder, final int height) {
        builder.setHeight(height);
    }

    /**
     * Throws ClassCastException when the exception is not of that type, so test it with
     * isForegroundException first.
     */
    public static ForegroundServiceStartNotAllowedException asForegroundException(final IllegalStateException ex) {
        return (ForegroundServiceStartNotAllowedException)ex;
    }

    public static PlaybackMetrics.Builder withPlayerName(final PlaybackMetrics.Builder builder) {
        // Sets a fixed player name, and withPlayerVersion likewise sets a fixed version string.
        return builder.setPlayerName("ExoPlayerLib");
    }

    public static void setTrackSampleMimeType(final TrackChangeEvent.Builder builder, final String sampleMimeType) {
        builder.setSampleMimeType(sampleMimeType);
    }

    public static void setTrackChannelCount(final TrackChangeEvent.Builder builder, final int channelCount) {
        builder.setChannelCount(channelCount);
    }

    public static void setTrackAudioSampleRate(final TrackChangeEvent.Builder builder, final int audioSampleRate) {
        builder.setAudioSampleRate(audioSampleRate);
    }

    public static boolean isForegroundException(final IllegalStateException ex) {
        // Returns false for null, because instanceof never matches null.
        return ex instanceof ForegroundServiceStartNotAllowedException;
    }

    public static PlaybackMetrics.Builder withPlayerVersion(final PlaybackMetrics.Builder builder) {
        return builder.setPlayerVersion("2.18.7");
    }

    public static boolean isNoneSession(final LogSessionId logSessionId) {
        // Calls equals on the argument, so a null LogSessionId throws NullPointerException instead
        // of returning false.
        return logSessionId.equals(LogSessionId.LOG_SESSION_ID_NONE);
    }

    public static void setTrackCodecName(final TrackChangeEvent.Builder builder, final String codecName) {
        builder.setCodecName(codecName);
    }

    public static void setTrackBitrate(final TrackChangeEvent.Builder builder, final int bitrate) {
        builder.setBitrate(bitrate);
    }

    public static void setTrackWidth(final TrackChangeEvent.Builder builder, final int width) {
        builder.setWidth(width);
    }
}
