// Stand-in for androidx.lifecycle:lifecycle-process (served only as an AAR): the lifecycle of the
// whole process, STARTED while any activity is started and CREATED otherwise. It follows the
// activities of the running Application, looked up at each call to get().
package androidx.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;

public final class ProcessLifecycleOwner implements LifecycleOwner {
    private static final ProcessLifecycleOwner INSTANCE = new ProcessLifecycleOwner();

    private final ProcessLifecycle lifecycle = new ProcessLifecycle(this);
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
        lifecycle.moveTo(Lifecycle.State.CREATED);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStarted(Activity activity) {
                if (started++ == 0) lifecycle.moveTo(Lifecycle.State.RESUMED);
            }
            @Override public void onActivityStopped(Activity activity) {
                // An activity started before the first get() was not counted: it was in front all the same.
                if (started == 0) lifecycle.state = Lifecycle.State.RESUMED;
                if (started == 0 || --started == 0) lifecycle.moveTo(Lifecycle.State.CREATED);
            }
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /** Sends each observer the events between its state and the new one, as LifecycleRegistry does. */
    private static final class ProcessLifecycle extends Lifecycle {
        private final LifecycleOwner owner;
        private final List<LifecycleEventObserver> observers = new ArrayList<>();
        private volatile State state = State.INITIALIZED;

        ProcessLifecycle(LifecycleOwner owner) {
            this.owner = owner;
        }

        @Override
        public void addObserver(LifecycleObserver observer) {
            if (!(observer instanceof LifecycleEventObserver)) return;
            LifecycleEventObserver o = (LifecycleEventObserver) observer;
            synchronized (observers) {
                observers.add(o);
            }
            dispatch(o, State.INITIALIZED, state);
        }

        @Override
        public void removeObserver(LifecycleObserver observer) {
            synchronized (observers) {
                observers.remove(observer);
            }
        }

        @Override
        public State getCurrentState() {
            return state;
        }

        void moveTo(State target) {
            State from = state;
            state = target;
            List<LifecycleEventObserver> copy;
            synchronized (observers) {
                copy = new ArrayList<>(observers);
            }
            for (LifecycleEventObserver o : copy) dispatch(o, from, target);
        }

        private void dispatch(LifecycleEventObserver o, State from, State to) {
            while (from.compareTo(to) < 0) {
                Event up = Event.upFrom(from);
                o.onStateChanged(owner, up);
                from = up.getTargetState();
            }
            while (from.compareTo(to) > 0) {
                Event down = Event.downFrom(from);
                o.onStateChanged(owner, down);
                from = down.getTargetState();
            }
        }
    }
}
