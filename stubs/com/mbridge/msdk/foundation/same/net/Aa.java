// Stand-in for Mintegral's request settings (the network's SDK is served only as an AAR): keeps the
// channel code that mediation sets on it.
package com.mbridge.msdk.foundation.same.net;

public final class Aa {
    private static volatile String channelCode;

    private Aa() {}

    private static void b(String code) {
        channelCode = code;
    }
}
