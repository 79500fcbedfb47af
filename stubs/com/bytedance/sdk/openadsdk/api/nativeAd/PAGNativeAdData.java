// Stand-in for Pangle's native assets (the network's SDK is served only as an AAR).
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGNativeAdData {
    private final String title;
    private final PAGImageItem icon;

    public PAGNativeAdData(String title, PAGImageItem icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public PAGImageItem getIcon() {
        return icon;
    }
}
