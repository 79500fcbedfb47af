// Stand-in for Mintegral's init listener (the network's SDK is served only as an AAR).
package com.mbridge.msdk.out;

public interface SDKInitStatusListener {
    void onInitSuccess();

    void onInitFail(String errorMessage);
}
