// Stand-in for Google Mobile Ads' entry point (Play services ads is served only as an AAR):
// initializes on the main thread, as the SDK does.
package com.google.android.gms.ads;

import adnetworks.Markup;
import android.content.Context;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
    private MobileAds() {}

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        Markup.onMain(() -> listener.onInitializationComplete(new InitializationStatus()));
    }

    public static String getVersion() {
        return "stand-in";
    }
}
