/*
 * Schedules and cancels expiration tasks on the executor's shared handler, setting each task's
 * cancelled flag to match.
 */
package io.bidmachine;

import io.bidmachine.core.BidMachineExecutor;
import io.bidmachine.utils.task.ExpirationTask;

public final class ExpirationTaskScheduler implements ExpirationHandler.TaskScheduler {
    @Override
    public final void cancelTask(ExpirationTask expirationTask) {
        expirationTask.cancelled.set(true);
        BidMachineExecutor.handler.removeCallbacks(expirationTask);
    }

    @Override
    public final void scheduleTask(ExpirationTask expirationTask, long delay) {
        // The flag is cleared before posting, so a task reused after cancellation no longer
        // carries the cancelled mark.
        expirationTask.cancelled.set(false);
        BidMachineExecutor.handler.postDelayed(expirationTask, delay);
    }
}
