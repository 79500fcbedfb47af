/*
 * Listens to application activity lifecycle events. It keeps a weak reference to the activity most
 * recently started or resumed, and posts executor tasks on resume and pause. Only the started,
 * resumed and paused callbacks do work; the others are empty. Each working callback catches every
 * throwable, so no exception escapes back to the lifecycle dispatcher.
 */
package io.bidmachine;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.bidmachine.core.BidMachineExecutor;
import io.bidmachine.util.ActivityHolder;

import java.lang.ref.WeakReference;

import unnamed.SdkTaskRunner;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    @Override
    public final void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        try {
            // A null activity throws here, and the catch leaves the previously stored reference
            // unchanged.
            activity.getClass();
            // The holder field is static, so a weak reference is used to let the activity be
            // garbage collected after it goes away.
            ActivityHolder.activityRef = new WeakReference(activity);
        } catch (Throwable unused) {
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        try {
            activity.getClass();
            ActivityHolder.activityRef = new WeakReference(activity);
            BidMachineExecutor.execute(new SdkTaskRunner(14));
        } catch (Throwable unused) {
        }
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        try {
            BidMachineExecutor.execute(new SdkTaskRunner(15));
        } catch (Throwable unused) {
        }
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }
}
