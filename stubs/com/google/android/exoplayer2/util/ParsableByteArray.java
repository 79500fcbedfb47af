// Stand-in for ExoPlayer 2's ParsableByteArray: a byte array read from a position up to a limit,
// with only the members the MPEG-PS seeker and timestamp parser call.
package com.google.android.exoplayer2.util;

public final class ParsableByteArray {
    private byte[] data = Util.EMPTY_BYTE_ARRAY;
    private int position;
    private int limit;

    public ParsableByteArray() {}

    /** Makes room for length bytes and reads them from the start. */
    public void reset(int length) {
        reset(data.length < length ? new byte[length] : data, length);
    }

    public void reset(byte[] data) {
        reset(data, data.length);
    }

    private void reset(byte[] data, int limit) {
        this.data = data;
        this.limit = limit;
        this.position = 0;
    }

    public byte[] getData() {
        return data;
    }

    public int bytesLeft() {
        return limit - position;
    }

    public int limit() {
        return limit;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        if (position < 0 || position > limit) {
            throw new IllegalArgumentException("position " + position + " outside [0, " + limit + "]");
        }
        this.position = position;
    }

    public void skipBytes(int count) {
        setPosition(position + count);
    }

    public void readBytes(byte[] buffer, int offset, int length) {
        if (length > bytesLeft()) {
            throw new IndexOutOfBoundsException(length + " bytes asked, " + bytesLeft() + " left");
        }
        System.arraycopy(data, position, buffer, offset, length);
        position += length;
    }

    public int readUnsignedByte() {
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        return readUnsignedByte() << 8 | readUnsignedByte();
    }
}
