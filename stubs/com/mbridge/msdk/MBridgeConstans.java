// Stand-in for Mintegral's SDK constants (the network's SDK is served only as an AAR).
package com.mbridge.msdk;

public final class MBridgeConstans {
    /** Whether the SDK logs for debugging. */
    public static boolean DEBUG = false;

    private MBridgeConstans() {}
}
