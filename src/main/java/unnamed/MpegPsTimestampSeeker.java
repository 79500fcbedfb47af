/*
 * Finds, within a window of an MPEG program stream, the byte offset whose pack timestamp best
 * matches a seek target, for ExoPlayer's binary search seeker. searchForTimestamp peeks up to
 * 20000 bytes from the input's current position, scans for pack start codes, converts each pack's
 * timestamp through the TimestampAdjuster, and reports whether the target lies before, inside or
 * after this window. onSeekFinished releases the buffer afterwards.
 */
package unnamed;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.BinarySearchSeeker.TimestampSearchResult;
import com.google.android.exoplayer2.extractor.BinarySearchSeeker.TimestampSeeker;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;

public final class MpegPsTimestampSeeker implements TimestampSeeker {
    public final TimestampAdjuster timestampAdjuster;
    public final ParsableByteArray payloadBuffer = new ParsableByteArray();

    public MpegPsTimestampSeeker(TimestampAdjuster timestampAdjuster) {
        this.timestampAdjuster = timestampAdjuster;
    }

    @Override // com.google.android.exoplayer2.extractor.BinarySearchSeeker.TimestampSeeker
    public final void onSeekFinished() {
        // Swaps in an empty array so up to 20000 bytes are not kept between seeks; the next search
        // sizes the buffer again through reset(min).
        this.payloadBuffer.reset(Util.EMPTY_BYTE_ARRAY);
    }

    @Override // com.google.android.exoplayer2.extractor.BinarySearchSeeker.TimestampSeeker
    public final TimestampSearchResult searchForTimestamp(ExtractorInput extractorInput, long targetTimestamp) throws IOException {
        int startCode;
        long position = extractorInput.getPosition();
        // Window is 20000 bytes or whatever remains before the end, whichever is smaller; peeking
        // leaves the read position alone, so reported offsets are position plus an index in this
        // buffer.
        int min = (int) Math.min(20000L, extractorInput.getLength() - position);
        ParsableByteArray buffer = this.payloadBuffer;
        buffer.reset(min);
        extractorInput.peekFully(buffer.getData(), 0, min);
        int endOfLastPackPosition = -1;
        int lastTimestampPosition = -1;
        long lastTimestamp = C.TIME_UNSET;
        while (true) {
            int bytesLeft = buffer.bytesLeft();
            // Fewer than 4 bytes cannot hold a start code, so the window is done: if a pack below
            // the target was seen, the search resumes after the last skipped pack; otherwise no
            // usable timestamp was here.
            if (bytesLeft < 4) {
                if (lastTimestamp != C.TIME_UNSET) {
                    return TimestampSearchResult.underestimatedResult(lastTimestamp, position + endOfLastPackPosition);
                }
                return TimestampSearchResult.NO_TIMESTAMP_IN_RANGE_RESULT;
            } else if (PesTimestampParser.readInt32(buffer.getData(), buffer.getPosition()) != 442) {
                buffer.skipBytes(1);
            } else {
                buffer.skipBytes(4);
                long readPesTimestamp = PesTimestampParser.readPesTimestamp(buffer);
                if (readPesTimestamp != C.TIME_UNSET) {
                    long adjustTsTimestamp = this.timestampAdjuster.adjustTsTimestamp(readPesTimestamp);
                    // With target 5,000,000: a first pack at 5,200,000 means the target is before
                    // this window; if an earlier pack read 4,000,000, the target lies between them
                    // and that earlier pack's position is returned.
                    if (adjustTsTimestamp > targetTimestamp) {
                        if (lastTimestamp == C.TIME_UNSET) {
                            return TimestampSearchResult.overestimatedResult(adjustTsTimestamp, position);
                        }
                        return TimestampSearchResult.targetFoundResult(position + lastTimestampPosition);
                    } else if (100000 + adjustTsTimestamp > targetTimestamp) {
                        return TimestampSearchResult.targetFoundResult(buffer.getPosition() + position);
                    } else {
                        lastTimestampPosition = buffer.getPosition();
                        lastTimestamp = adjustTsTimestamp;
                    }
                }
                // Skip the rest of the pack: header stuffing, an optional system header and the following packets.
                int limit = buffer.limit();
                // After the start code the header needs 10 bytes: 9 are skipped and the low 3 bits
                // of the tenth give the stuffing length; any truncated piece jumps to the limit,
                // ending the scan.
                if (buffer.bytesLeft() < 10) {
                    buffer.setPosition(limit);
                } else {
                    buffer.skipBytes(9);
                    int readUnsignedByte = buffer.readUnsignedByte() & 7;
                    if (buffer.bytesLeft() < readUnsignedByte) {
                        buffer.setPosition(limit);
                    } else {
                        buffer.skipBytes(readUnsignedByte);
                        if (buffer.bytesLeft() < 4) {
                            buffer.setPosition(limit);
                        } else {
                            // 443 (0x000001BB) begins the system header, whose 16-bit length
                            // counts the bytes after it.
                            if (PesTimestampParser.readInt32(buffer.getData(), buffer.getPosition()) == 443) {
                                buffer.skipBytes(4);
                                int readUnsignedShort = buffer.readUnsignedShort();
                                if (buffer.bytesLeft() < readUnsignedShort) {
                                    buffer.setPosition(limit);
                                } else {
                                    buffer.skipBytes(readUnsignedShort);
                                }
                            }
                            while (true) {
                                if (buffer.bytesLeft() < 4) {
                                    break;
                                }
                                startCode = PesTimestampParser.readInt32(buffer.getData(), buffer.getPosition());
                                // Skips packets, each a 00 00 01 prefix, a 16-bit length and a
                                // body clamped to the limit, stopping at the next pack header, at
                                // 441, or at bytes without that prefix.
                                if (startCode != 442 && startCode != 441 && (startCode >>> 8) == 1) {
                                    buffer.skipBytes(4);
                                    if (buffer.bytesLeft() < 2) {
                                        buffer.setPosition(limit);
                                        break;
                                    }
                                    int packetLength = buffer.readUnsignedShort();
                                    buffer.setPosition(Math.min(buffer.limit(), buffer.getPosition() + packetLength));
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
                // Where the next pack may start; used as the offset when the window ends below the
                // target.
                endOfLastPackPosition = buffer.getPosition();
            }
        }
    }
}
