/*
 * Delivers one progress update when run, by forwarding startTime, endTime and rate unchanged to
 * the target's onProgress.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.ProgressTarget;
import io.bidmachine.rendering.internal.TaskRunnable;

import kotlinx.coroutines.CoroutineScope;

/**
 * Passes a progress update to its target.
 */
public final class ProgressUpdateTask implements TaskRunnable {

    public final Object target;

    /**
     * The third argument is stored as startTime and the fourth as endTime, in that order.
     */
    public ProgressUpdateTask(Object target, CoroutineScope scope, long delay, long interval, float fraction) {
        this.target = target;
        this.startTime = delay;
        this.endTime = interval;
        this.rate = fraction;
        this.scope = scope;
    }

    public final CoroutineScope scope;
    public final long startTime;
    public final long endTime;
    public final float rate;

    @Override
    public final void run() {
        // target must be a ProgressTarget; otherwise run throws ClassCastException before
        // onProgress is reached.
        ProgressTarget progressTarget = (ProgressTarget) target;
        long time = endTime;
        float fraction = rate;
        progressTarget.onProgress(startTime, time, fraction);
    }
}
