/*
 * SeekMap that adds a data-end position and a position-to-time lookup.
 */
package unnamed;

import com.google.android.exoplayer2.extractor.SeekMap;

public interface DataEndSeekMap extends SeekMap {
    long getDataEndPosition();

    long getTimeUs(long position);
}
