// Stand-in for SafeDK's brand-safety analytics, which its build tool injects into the shipped app;
// here the intents that start activities are reported to nobody.
package com.safedk.android.analytics.brandsafety;

import android.content.Intent;

public final class BrandSafetyUtils {
    private BrandSafetyUtils() {}

    public static void detectAdClick(Intent intent, String sdkPackage) {}
}
