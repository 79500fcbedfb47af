// Stand-in for ExoPlayer 2's ExtractorInput: only the members the MPEG-PS seeker calls.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

public interface ExtractorInput {
    long getPosition();

    long getLength();

    /** Copies the next length bytes into target without moving the read position. */
    void peekFully(byte[] target, int offset, int length) throws IOException;
}
