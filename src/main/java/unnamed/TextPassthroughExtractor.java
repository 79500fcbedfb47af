/*
 * Lets ExoPlayer handle a text stream it does not parse. init must run before read: it registers
 * track 0 as type 3 (the text track type), ends track registration, then sets the relabeled
 * format, after which read only consumes bytes until the input ends.
 */
package unnamed;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;

import java.io.IOException;

/**
 * An {@link Extractor} that declares a single unseekable text track derived from the given format
 * and skips all input data.
 */
public final class TextPassthroughExtractor implements Extractor {
    public final Format format;

    public TextPassthroughExtractor(Format format) {
        this.format = format;
    }

    @Override
    public final boolean sniff(ExtractorInput extractorInput) {
        // Claims every input without reading any of it.
        return true;
    }

    @Override
    public final void init(ExtractorOutput extractorOutput) {
        TrackOutput trackOutput = extractorOutput.track(0, 3);
        // -9223372036854775807L is ExoPlayer's C.TIME_UNSET, so the duration is reported as
        // unknown.
        extractorOutput.seekMap(new SeekMap.Unseekable(-9223372036854775807L));
        extractorOutput.endTracks();
        // A format with sampleMimeType text/vtt becomes text/x-unknown with codecs text/vtt, so
        // the given type is kept in codecs.
        trackOutput.format(this.format.buildUpon().setSampleMimeType("text/x-unknown").setCodecs(this.format.sampleMimeType).build());
    }

    @Override
    public final int read(ExtractorInput extractorInput, PositionHolder positionHolder) throws IOException {
        // Each call skips up to Integer.MAX_VALUE bytes and returns 0 to continue, until skip
        // reports end of input with -1, which is passed on as the end-of-input result.
        if (extractorInput.skip(Integer.MAX_VALUE) == -1) {
            return -1;
        }
        return 0;
    }

    @Override
    public final void release() {
    }

    @Override
    public final void seek(long j, long j2) {
    }
}
