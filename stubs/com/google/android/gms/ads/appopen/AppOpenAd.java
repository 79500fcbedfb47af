// Stand-in for Google Mobile Ads' app-open ad (Play services ads is served only as an AAR).
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.ResponseInfo;

public class AppOpenAd extends FullScreenAd {
    public AppOpenAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    public void show(Activity activity) {
        play(activity, () -> {});
    }
}
