/*
 * Sortable wrapper around a PlayerMessage, with a payload, window index and position that drive
 * the ordering.
 */
package unnamed;

import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.util.Util;

public final class MessageEntry implements Comparable {
    public Object payload;
    public final PlayerMessage message;
    public int windowIndex;
    public long positionMs;

    public MessageEntry(PlayerMessage message) {
        this.message = message;
    }

    @Override
    public final int compareTo(Object o) {
        MessageEntry other = (MessageEntry) o;
        // Entries with a payload sort before entries without one, and two entries without a
        // payload compare equal. Otherwise the window index decides, then positionMs, so (index 1,
        // 500 ms) precedes (index 1, 900 ms), which precedes (index 2, 0 ms).
        if ((this.payload == null) != (other.payload == null)) {
            return this.payload != null ? -1 : 1;
        }
        if (this.payload == null) {
            return 0;
        }
        int indexDiff = this.windowIndex - other.windowIndex;
        return indexDiff != 0 ? indexDiff : Util.compareLong(this.positionMs, other.positionMs);
    }
}
