// Stand-in for Meta Audience Network's native banner ad (the network's SDK is served only as an AAR).
package com.facebook.ads;

import android.content.Context;

public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }
}
