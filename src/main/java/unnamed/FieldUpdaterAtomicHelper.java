/*
 * Implements the AtomicHelper operations for future state objects through five
 * AtomicReferenceFieldUpdater instances. They cover a waiter node's thread and next fields and the
 * state's waiter head, listener list and value. The three cas methods swap a field only while it
 * still holds the expected reference. The getAndClear methods put a marker node in place and
 * return the old list. The set methods write waiter node fields with lazySet.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class FieldUpdaterAtomicHelper extends AtomicHelper {
    public final AtomicReferenceFieldUpdater listenersUpdater;
    public final AtomicReferenceFieldUpdater nextUpdater;
    public final AtomicReferenceFieldUpdater threadUpdater;
    public final AtomicReferenceFieldUpdater valueUpdater;
    public final AtomicReferenceFieldUpdater waiterHeadUpdater;

    /**
     * Argument order matters: thread, next, waiter head, listeners, value. Passing them in another
     * order would bind each operation to the wrong field.
     */
    public FieldUpdaterAtomicHelper(AtomicReferenceFieldUpdater atomicReferenceFieldUpdater, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater2, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater3, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater4, AtomicReferenceFieldUpdater atomicReferenceFieldUpdater5) {
        this.threadUpdater = atomicReferenceFieldUpdater;
        this.nextUpdater = atomicReferenceFieldUpdater2;
        this.waiterHeadUpdater = atomicReferenceFieldUpdater3;
        this.listenersUpdater = atomicReferenceFieldUpdater4;
        this.valueUpdater = atomicReferenceFieldUpdater5;
    }

    @Override
    public final boolean casListeners(AbstractFutureState abstractFutureState, ListenerNode listenerNode, ListenerNode listenerNode2) {
        // The loop retries only while compareAndSet fails and the field still holds the expected
        // node. Once a different value is seen it returns false; true means the swap took place.
        // casValue and casWaiters follow the same pattern.
        while (!this.listenersUpdater.compareAndSet(abstractFutureState, listenerNode, listenerNode2)) {
            if (this.listenersUpdater.get(abstractFutureState) != listenerNode) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean casValue(AbstractFutureState abstractFutureState, Object obj, Object obj2) {
        while (!this.valueUpdater.compareAndSet(abstractFutureState, obj, obj2)) {
            if (this.valueUpdater.get(abstractFutureState) != obj) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final boolean casWaiters(AbstractFutureState abstractFutureState, WaitNode waitNode, WaitNode waitNode2) {
        while (!this.waiterHeadUpdater.compareAndSet(abstractFutureState, waitNode, waitNode2)) {
            if (this.waiterHeadUpdater.get(abstractFutureState) != waitNode) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final ListenerNode getAndClearListeners(AbstractFutureState abstractFutureState) {
        // getAndSet takes the whole list atomically and leaves ListenerNode.EMPTY behind, so each
        // old chain is returned to just one caller.
        return (ListenerNode) this.listenersUpdater.getAndSet(abstractFutureState, ListenerNode.EMPTY);
    }

    @Override
    public final WaitNode getAndClearWaiters(AbstractFutureState abstractFutureState) {
        return (WaitNode) this.waiterHeadUpdater.getAndSet(abstractFutureState, WaitNode.SENTINEL);
    }

    @Override
    public final void setNext(WaitNode waitNode, WaitNode waitNode2) {
        // lazySet gives an ordered write that other threads may see later than a plain volatile
        // set would allow. setThread uses the same form.
        this.nextUpdater.lazySet(waitNode, waitNode2);
    }

    @Override
    public final void setThread(WaitNode waitNode, Thread thread) {
        this.threadUpdater.lazySet(waitNode, thread);
    }
}
