/*
 * Task that dispatches a show or hide event to an AdElement, passing the event handler and
 * completion action along. If dispatching throws, the fallback action runs and the original
 * throwable is rethrown, so the failure still propagates out of run.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.TaskRunnable;
import io.bidmachine.rendering.internal.adform.AdElement;
import io.bidmachine.rendering.internal.event.Action;
import io.bidmachine.rendering.internal.event.EventHandler;

import kotlinx.coroutines.CoroutineScope;

public final class EventRunnable implements TaskRunnable {

    public final int type;
    public final Object target;
    public final Action fallback;
    public final EventHandler event;
    public final Action completion;
    public final CoroutineScope scope;

    /**
     * target must be an AdElement, because run casts it without a check; EventCommand builds this
     * task only after an isInstance test.
     */
    public EventRunnable(Object target, CoroutineScope scope, Action fallback, EventHandler whenBeginEvent, Action completion, int type) {
        this.type = type;
        this.target = target;
        this.fallback = fallback;
        this.event = whenBeginEvent;
        this.completion = completion;
        this.scope = scope;
    }

    @Override
    public final void run() {
        // Type 0 hides the element, other types show it; the fallback runs if dispatching fails
        switch (type) {
            case 0:
                try {
                    ((AdElement) target).dispatchEvent(false, event, completion);
                    return;
                } catch (Throwable th) {
                    // Any error thrown by the fallback is swallowed, so it cannot replace the
                    // dispatch error that is rethrown next.
                    try {
                        fallback.invoke();
                    } catch (Throwable unused) {
                    }
                    // Rethrowing keeps the original dispatch failure visible after the fallback
                    // has run.
                    throw th;
                }
            default:
                try {
                    ((AdElement) target).dispatchEvent(true, event, completion);
                    return;
                } catch (Throwable th) {
                    try {
                        fallback.invoke();
                    } catch (Throwable unused) {
                    }
                    throw th;
                }
        }
    }

}
