/*
 * Per-track state for an MP4 extractor. It holds the track, its sample timestamps, the output that
 * receives samples, a sample index starting at 0 and, for TrueHD audio only, a sample rechunker.
 */
package unnamed;

import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.extractor.TrueHdSampleRechunker;
import com.google.android.exoplayer2.extractor.mp4.Track;

public final class TrackState {
    public final SampleTimestamps sampleTimestamps;
    public int sampleIndex;
    public final TrueHdSampleRechunker rechunker;
    public final Track track;
    public final TrackOutput trackOutput;
    
    public TrackState(final Track track, final SampleTimestamps sampleTimestamps, final TrackOutput trackOutput) {
        this.track = track;
        this.sampleTimestamps = sampleTimestamps;
        this.trackOutput = trackOutput;
        TrueHdSampleRechunker rechunker;
        // Any other sample MIME type, including null, leaves rechunker null, so its users must
        // check for null.
        if ("audio/true-hd".equals(track.format.sampleMimeType)) {
            rechunker = new TrueHdSampleRechunker();
        }
        else {
            rechunker = null;
        }
        this.rechunker = rechunker;
    }
}
