// Stand-in for ExoPlayer 2's constants (com.google.android.exoplayer2.C): only what the MPEG-PS seeker reads.
package com.google.android.exoplayer2;

public final class C {
    /** A time that is not set. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
