// Stand-in for SafeDK's brand-safety analytics, which its build tool injects into the shipped app;
// here touches are passed on to nobody.
package com.safedk.android.analytics.brandsafety;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public final class DetectTouchUtils {
    private DetectTouchUtils() {}

    public static void viewOnTouch(String sdkPackage, View view, MotionEvent event) {}

    public static void activityOnTouch(Activity activity, String sdkPackage, MotionEvent event) {}
}
