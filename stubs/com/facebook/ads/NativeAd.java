// Stand-in for Meta Audience Network's native ad (the network's SDK is served only as an AAR).
package com.facebook.ads;

import android.content.Context;

public class NativeAd extends NativeAdBase {
    private final NativeOptions options;

    public NativeAd(Context context, String placementId, NativeOptions options) {
        super(context, placementId);
        this.options = options;
    }

    /** How the ad's video plays. */
    public static class NativeOptions {
        private boolean disableFullScreen;
        private boolean unMuteVolume;
        private boolean hideMediaControls;

        public void setDisableFullScreen(boolean disable) {
            disableFullScreen = disable;
        }

        public void setUnMuteVolume(boolean unMute) {
            unMuteVolume = unMute;
        }

        public void setHideMediaControls(boolean hide) {
            hideMediaControls = hide;
        }
    }
}
