/*
 * Sets a builder's foreground service behavior to the raw value 1; the lint suppression covers
 * passing it as a plain int.
 */
package unnamed;

import android.annotation.SuppressLint;

import androidx.annotation.DoNotInline;
import androidx.core.app.NotificationCompat;

public abstract class NotificationBuilderHelper {
    @SuppressLint("WrongConstant")
    @DoNotInline
    public static void setServiceBehavior(NotificationCompat.Builder builder) {
        builder.setForegroundServiceBehavior(1);
    }
}
