// Stand-in for Google Mobile Ads' interstitial ad (Play services ads is served only as an AAR).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAd extends FullScreenAd {
    public InterstitialAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    public void show(Activity activity) {
        play(activity, () -> {});
    }
}
