// Stand-in for androidx.lifecycle:lifecycle-process (served only as an AAR): the lifecycle of the
// whole process, STARTED while any activity is started and CREATED otherwise. It follows the
// activities of the running Application, looked up at each call to get().
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private Application attached;
    private int started;

    public static LifecycleOwner get() {
        INSTANCE.attach();
        return INSTANCE;
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    private synchronized void attach() {
        Application app;
        try {
            app = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return;
        }
        if (app == null || app == attached) return;
        attached = app;
        started = 0;
        lifecycle.setCurrentState(Lifecycle.State.CREATED);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                if (started++ == 0) lifecycle.setCurrentState(Lifecycle.State.RESUMED);
            }
            @Override public void onActivityStopped(Activity activity) {
                // An activity started before the first get() was not counted: it was in front all the same.
                if (started == 0) lifecycle.state = Lifecycle.State.RESUMED;
                if (started == 0 || --started == 0) lifecycle.setCurrentState(Lifecycle.State.CREATED);
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
