// Stand-in for Mintegral's media view listener (the network's SDK is served only as an AAR).
package com.mbridge.msdk.out;

public interface OnMBMediaViewListener {
    void onEnterFullscreen();

    void onExitFullscreen();
}
