// Stand-in for the Moloco SDK's init listener (the network's SDK is served only as an AAR).
package com.moloco.sdk.publisher;

public interface MolocoInitializationListener {
    void onMolocoInitializationStatus(MolocoInitStatus status);
}
