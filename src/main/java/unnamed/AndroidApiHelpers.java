/*
 * Thin static wrappers around single platform calls, each returning that call's result unchanged.
 * Most read typed Parcelable extras from an Intent or Bundle under credential-service and
 * custom-tab keys. Two register back callbacks at overlay or default priority, and one returns an
 * ICU hour-cycle ordinal. The typed two-argument getParcelableExtra and getParcelable overloads
 * and OnBackInvokedDispatcher exist only on newer Android API levels, so callers have to check the
 * level before calling these.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.icu.text.DateFormat;
import android.net.Uri;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class AndroidApiHelpers {

    public static Object getBeginGetCredentialResponse(final Intent intent,
        final Class cls) {
        // cls names the type expected for the stored value; a missing extra gives null.
        return intent.getParcelableExtra(
            "android.service.credentials.extra.BEGIN_GET_CREDENTIAL_RESPONSE",
            cls);
    }

    public static OnBackInvokedCallback toBackCallback(Object obj) {
        // This cast is unchecked, so an object that is not a callback fails here with
        // ClassCastException rather than later at registration.
        return (OnBackInvokedCallback) obj;
    }

    public static void registerPriorityBackCallback(
        final OnBackInvokedDispatcher onBackInvokedDispatcher,
        final androidx.appcompat.app.a callback) {
        // Overlay priority means this callback is offered back events ahead of callbacks
        // registered at default priority.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_OVERLAY,
            callback);
    }

    public static Object getGetCredentialException(final Intent intent, final Class cls) {
        return intent.getParcelableExtra("android.service.credentials.extra.GET_CREDENTIAL_EXCEPTION", cls);
    }

    public static int getHourCycle11() {
        // This returns the enum's position rather than a platform constant, so the number depends
        // on the declaration order of HourCycle.
        return DateFormat.HourCycle.HOUR_CYCLE_11.ordinal();
    }

    public static Object getTelemetryControlInfo(final Intent intent) {
        // Unlike the other extra readers, the expected type here is fixed rather than passed in by
        // the caller.
        return intent.getParcelableExtra("lpTelemetryControlInfo", com.inmobi.media.gq.class);
    }

    public static void registerBackCallback(
        final OnBackInvokedDispatcher onBackInvokedDispatcher,
        final OnBackInvokedCallback onBackInvokedCallback) {
        // Default priority, unlike registerPriorityBackCallback, which uses the overlay priority.
        onBackInvokedDispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
    }

    public static Object getGetCredentialResponse(final Intent intent, final Class cls) {
        return intent.getParcelableExtra("android.service.credentials.extra.GET_CREDENTIAL_RESPONSE", cls);
    }

    public static Object getCreateCredentialResponse(Intent intent, Class cls) {
        return intent.getParcelableExtra("android.service.credentials.extra.CREATE_CREDENTIAL_RESPONSE", cls);
    }

    public static Object getCreateCredentialException(final Intent intent, final Class cls) {
        return intent.getParcelableExtra("android.service.credentials.extra.CREATE_CREDENTIAL_EXCEPTION", cls);
    }

    public static Object getContextImageUri(Intent intent) {
        // The extra is requested as a Uri.
        return intent.getParcelableExtra("androidx.browser.customtabs.extra.CONTEXT_IMAGE_DATA_URI", Uri.class);
    }

    public static Object getCustomContentPendingIntent(Bundle bundle) {
        // This reads from a Bundle rather than an Intent and expects a PendingIntent.
        return bundle.getParcelable("androidx.browser.customtabs.customcontentaction.PENDING_INTENT", PendingIntent.class);
    }
}
