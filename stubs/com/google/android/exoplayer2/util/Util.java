// Stand-in for ExoPlayer 2's Util: only the empty byte array the MPEG-PS seeker uses.
package com.google.android.exoplayer2.util;

public final class Util {
    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private Util() {}
}
