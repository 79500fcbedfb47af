/*
 * Holds timestamp-tracking state that starts unset or false, plus two static byte helpers. One
 * helper reads a big-endian 32-bit integer from an array. The other extracts a 33-bit timestamp
 * from the next nine bytes of a buffer, checking fixed marker bits and leaving the read position
 * unchanged.
 */
package unnamed;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;

public final class PesTimestampParser {
    public final ParsableByteArray scratch;
    public final TimestampAdjuster timestampAdjuster;
    public long lastPts = C.TIME_UNSET;
    public long lastDts = C.TIME_UNSET;
    public long startTimeUs = C.TIME_UNSET;
    public boolean isWritingSample = false;
    public boolean hasStarted = false;
    public boolean hasBaseTime = false;

    public PesTimestampParser() {
        this.timestampAdjuster = new TimestampAdjuster(0L);
        this.scratch = new ParsableByteArray();
    }

    public static int readInt32(byte[] bytes, int offset) {
        // The value is big-endian, so the bytes 01 02 03 04 at offset give 0x01020304.
        return (bytes[offset + 3] & 255) | (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8;
    }

    public static long readPesTimestamp(ParsableByteArray parsableByteArray) {
        int position = parsableByteArray.getPosition();
        // With fewer than nine bytes left, the method returns unset without reading.
        if (parsableByteArray.bytesLeft() < 9) {
            return C.TIME_UNSET;
        }
        byte[] bytes = new byte[9];
        parsableByteArray.readBytes(bytes, 0, 9);
        // The position is restored before any check, so the caller's position is unchanged
        // whatever the outcome.
        parsableByteArray.setPosition(position);
        // Each mask tests fixed marker bits, and any mismatch means the bytes do not follow this
        // layout.
        if ((bytes[0] & 196) != 68 || (bytes[2] & 4) != 4 || (bytes[4] & 4) != 4 || (bytes[5] & 1) != 1 || (bytes[8] & 3) != 3) {
            return C.TIME_UNSET;
        }
        long byte0 = bytes[0];
        long byte2 = bytes[2];
        long byte4 = bytes[4];
        // The method joins 3+2+8+5+2+8+5 = 33 bits from between the markers, most significant
        // first; masks drop the sign extension of the signed bytes.
        return ((byte0 & 56) >> 3 << 30) | ((byte0 & 3) << 28) | ((bytes[1] & 255L) << 20) | ((byte2 & 248) >> 3 << 15) | ((byte2 & 3) << 13) | ((bytes[3] & 255L) << 5) | ((byte4 & 248) >> 3);
    }
}
