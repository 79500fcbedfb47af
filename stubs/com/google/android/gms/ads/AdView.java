// Stand-in for AdMob's banner view (Play services ads is served only as an AAR).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
