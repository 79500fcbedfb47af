// Stand-in for Pangle's native ad (the network's SDK is served only as an AAR): loads the request's
// ad markup for a placement and answers on the main thread, with the markup's error or its assets.
package com.bytedance.sdk.openadsdk.api.nativeAd;

import adnetworks.Markup;

public class PAGNativeAd {
    private final PAGNativeAdData nativeAdData;

    private PAGNativeAd(PAGNativeAdData nativeAdData) {
        this.nativeAdData = nativeAdData;
    }

    public static void loadAd(String placementId, PAGNativeRequest request, PAGNativeAdLoadListener listener) {
        Markup markup = Markup.parse(request.getAdString());
        Markup.onMain(() -> {
            if (markup.failed()) {
                listener.onError(markup.errorCode(), markup.message());
            } else {
                String iconUrl = markup.string("iconUrl");
                listener.onAdLoaded(new PAGNativeAd(new PAGNativeAdData(
                        markup.string("title"), iconUrl == null ? null : new PAGImageItem(iconUrl))));
            }
        });
    }

    public PAGNativeAdData getNativeAdData() {
        return nativeAdData;
    }
}
