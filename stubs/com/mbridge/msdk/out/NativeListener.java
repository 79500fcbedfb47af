// Stand-in for Mintegral's native listeners (the network's SDK is served only as an AAR).
package com.mbridge.msdk.out;

import java.util.List;

public final class NativeListener {
    private NativeListener() {}

    public interface NativeAdListener {
        void onAdLoaded(List<Campaign> campaigns, int template);

        void onAdLoadError(String message);

        void onAdClick(Campaign campaign);

        void onAdFramesLoaded(List<Frame> frames);

        void onLoggingImpression(int adSourceType);
    }
}
