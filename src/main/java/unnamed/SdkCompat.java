/*
 * Static wrappers around newer platform calls; six of the seven wrapped calls exist only from API
 * level 30, so callers must check the device level first.
 */
package unnamed;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.UserHandle;
import android.os.ext.SdkExtensions;
import android.view.Window;

import java.util.List;

public abstract class SdkCompat {
    public static int getSdkExtensionVersion30() {
        return SdkExtensions.getExtensionVersion(30);
    }

    public static int getSdkExtensionVersion31() {
        return SdkExtensions.getExtensionVersion(31);
    }

    public static int getSdkExtensionVersionFull() {
        return SdkExtensions.getExtensionVersion(1000000);
    }

    public static List getAllProcessExitReasons(ActivityManager am) {
        // Null package means the caller's own; pid 0 matches every process and a max of 0 returns
        // all stored records, newest first.
        return am.getHistoricalProcessExitReasons(null, 0, 0);
    }

    public static List getProcessExitReasonsByPackage(ActivityManager am, String packageName) {
        // Same query for the given package, limited to the single most recent record.
        return am.getHistoricalProcessExitReasons(packageName, 0, 1);
    }

    public static void enableDecorFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(true);
    }

    public static void disableDecorFitsSystemWindows(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static boolean bindServiceAsUser(
            Context context,
            Intent service,
            ServiceConnection conn,
            UserHandle user) {
        // Flags are the fixed value 4225; the result tells whether the bind request was accepted.
        return context.bindServiceAsUser(
                service,
                conn,
                4225,
                user);
    }
}
