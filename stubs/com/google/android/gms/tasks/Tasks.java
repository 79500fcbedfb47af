// Stand-in for Play services' Tasks (served only as an AAR): makes a finished task and waits for one.
package com.google.android.gms.tasks;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return Task.forResult(result);
    }

    /** The task's result; a task that does not finish in time throws TimeoutException. */
    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws InterruptedException, TimeoutException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        while (!task.isComplete()) {
            if (System.nanoTime() > end) throw new TimeoutException("Task did not finish in time");
            Thread.sleep(10);
        }
        return task.getResult();
    }
}
