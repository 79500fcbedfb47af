/*
 * Turns a schedulable target into a DelayedAction and dispatches it either later on the main
 * handler or at once through TaskRunner, depending on the stored delay.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.DelayedAction;
import io.bidmachine.rendering.internal.Schedulable;
import io.bidmachine.rendering.internal.ScheduledElement;
import io.bidmachine.rendering.internal.TaskRunnable;
import io.bidmachine.rendering.utils.TaskRunner;
import io.bidmachine.rendering.utils.taskmanager.MainHandler;
import io.bidmachine.util.Cancelable;

import kotlinx.coroutines.CoroutineScope;

/**
 * Schedules a delayed action for the target, or posts it at once when the delay is not positive.
 */
public final class DelayedTask implements TaskRunnable {

    public final Object target;

    public DelayedTask(Object target, CoroutineScope scope, long delay) {
        this.target = target;
        this.delay = delay;
        this.scope = scope;
    }

    public final CoroutineScope scope;
    public final long delay;

    @Override
    public final void run() {
        // target must be a ScheduledElement; otherwise the cast throws ClassCastException before
        // anything is scheduled.
        DelayedAction action = new DelayedAction((ScheduledElement) (Schedulable) target);
        long time = action.delay = delay;
        // The deadline is wall-clock time plus the delay. With a delay of 500, the deadline lies
        // 500 ms after now and the action goes to postDelayed(action, 500); with 0 or a negative
        // delay, it goes straight to TaskRunner.post.
        action.deadline = System.currentTimeMillis() + time;
        long delay = action.delay;
        if (delay > 0L) {
            try {
                // Before a delayed post, the action's canceled flag is cleared; any failure here
                // is ignored and scheduling goes on.
                if ((Object) action instanceof Cancelable) {
                    ((Cancelable) (Object) action).setCanceled(false);
                }
            } catch (Throwable th) {
            }
            MainHandler.handler.postDelayed(action, delay);
            return;
        }
        TaskRunner.post(action);
    }
}
