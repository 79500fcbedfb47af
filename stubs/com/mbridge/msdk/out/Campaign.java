// Stand-in for Mintegral's native campaign (the network's SDK is served only as an AAR): the assets
// of one native ad.
package com.mbridge.msdk.out;

public class Campaign {
    private final String appName;
    private final String iconUrl;
    private final int videoLength;

    public Campaign(String appName, String iconUrl, int videoLength) {
        this.appName = appName;
        this.iconUrl = iconUrl;
        this.videoLength = videoLength;
    }

    public String getAppName() {
        return appName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /** Seconds of video; 0 for an image ad. */
    public int getVideoLength() {
        return videoLength;
    }
}
