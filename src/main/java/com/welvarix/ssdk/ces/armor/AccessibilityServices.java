/*
 * Builds a comma-separated list of enabled accessibility services, each written as package name,
 * '#', then service class name, with duplicates dropped and first-seen order kept. It returns null
 * when the context, the manager or the service list is null, and an empty string when no services
 * are enabled.
 */
package com.welvarix.ssdk.ces.armor;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;


public class AccessibilityServices {
    /**
     * Cached from the first context passed in and reused on every later call, whatever context
     * that call passes.
     */
    private static AccessibilityManager accessibilityManager;

    private static AccessibilityManager getAccessibilityManager(Context context) {
        if (accessibilityManager == null) {
            accessibilityManager = (AccessibilityManager) context.getSystemService("accessibility");
        }
        return accessibilityManager;
    }

    public static String getEnabledAccessibilityServices(Context context) {
        if (context == null) {
            return null;
        }
        AccessibilityManager manager = getAccessibilityManager(context);
        if (manager == null) {
            return null;
        }
        // -1 is FEEDBACK_ALL_MASK, so services of every feedback type are included.
        List<AccessibilityServiceInfo> serviceInfos = manager.getEnabledAccessibilityServiceList(-1);
        if (serviceInfos == null) {
            return null;
        }
        ArrayList<String> services = new ArrayList<>();
        for (int index = 0; index < serviceInfos.size(); index++) {
            AccessibilityServiceInfo info = serviceInfos.get(index);
            if (info != null) {
                String service = info.getResolveInfo().serviceInfo.packageName + "#" + info.getResolveInfo().serviceInfo.name;
                // A linear contains check keeps only the first occurrence, so two entries of a.b#S
                // give one a.b#S.
                if (!services.contains(service)) {
                    services.add(service);
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        Iterator<String> iterator = services.iterator();
        // A comma goes only between items, so one service yields "p#S" and two yield "p#S,q#T".
        if (iterator.hasNext()) {
            while (true) {
                builder.append((CharSequence) iterator.next());
                if (!iterator.hasNext()) {
                    break;
                }
                builder.append(",");
            }
        }
        return builder.toString();
    }
}
