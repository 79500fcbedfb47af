/*
 * Expiration task that keeps its listener through a weak reference, so a pending task does not
 * keep the listener reachable.
 */
package io.bidmachine;

import io.bidmachine.utils.task.ExpirationTask;

import java.lang.ref.WeakReference;

public final class ExpirationListenerTask extends ExpirationTask {
    public final WeakReference<ExpirationHandler.Listener> listenerRef;

    public ExpirationListenerTask(ExpirationHandler.Listener listener) {
        this.listenerRef = new WeakReference(listener);
    }
}
