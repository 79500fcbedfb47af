// Stand-in for androidx.lifecycle:lifecycle-runtime's LifecycleRegistry (served only as an AAR): a
// lifecycle that its owner moves, sending each observer the events between its state and the new one.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class LifecycleRegistry extends Lifecycle {
    private final LifecycleOwner owner;
    private final List<LifecycleEventObserver> observers = new ArrayList<>();
    /** Package-private: ProcessLifecycleOwner sets it without events when it finds it was wrong. */
    volatile State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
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

    public void handleLifecycleEvent(Event event) {
        setCurrentState(event.getTargetState());
    }

    public void setCurrentState(State target) {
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
