/*
 * Reads protobuf wire-format data from a byte array through one advancing position cursor:
 * readVarint decodes a base-128 varint and skipField moves past one field of a given wire type.
 */
package unnamed;

import java.util.Objects;

import kotlin.collections.ArraysKt;

public final class ProtoWireReader {
    public final byte[] buffer;
    public int position;

    public ProtoWireReader(byte[] input) {
        this.buffer = Objects.requireNonNull(input);
    }

    public ProtoWireReader(byte[] input, int position) {
        this.buffer = input;
        this.position = position;
    }

    public long readVarint() {
        long shift = 0L;
        long result = 0L;
        while (true) {
            // Bytes are signed, but only the low seven bits and the continuation bit are used:
            // 0xAC 0x02 gives 0x2C | (0x02 << 7) = 300.
            long chunk = this.buffer[this.position++];
            result |= (chunk & 0x7FL) << shift;
            if ((chunk & 0x80L) == 0L) {
                return result;
            }
            shift += 7L;
        }
    }

    public void skipField(int wireType) {
        if (wireType == 0) {
            readVarint();
        } else if (wireType == 1) {
            this.position += 8;
        } else if (wireType == 2) {
            int length = (int) readVarint();
            int start = this.position;
            byte[] segment = this.buffer;
            ArraysKt.copyOfRange(segment, start, start + length);
            this.position += length;
        } else if (wireType == 5) {
            this.position += 4;
        } else {
            // Wire types 3 and 4, and any value above 5, throw here.
            throw new IllegalStateException(("Unsupported protobuf wire type: " + wireType).toString());
        }
    }
}
