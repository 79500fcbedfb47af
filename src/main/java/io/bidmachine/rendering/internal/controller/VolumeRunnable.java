/*
 * Task that applies a mute or an unmute to a VolumeControl target, with the carried volume value,
 * when the executor runs it.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.TaskRunnable;
import io.bidmachine.rendering.internal.VolumeControl;

import kotlinx.coroutines.CoroutineScope;

public final class VolumeRunnable implements TaskRunnable {

    public final int type;
    public final Object target;
    public final Integer volume;
    public final CoroutineScope scope;

    /**
     * target must implement VolumeControl, because run casts it without a check; VolumeCommand
     * builds this task only after an isInstance test.
     */
    public VolumeRunnable(Object target, CoroutineScope scope, Integer volume, int type) {
        this.type = type;
        this.target = target;
        this.volume = volume;
        this.scope = scope;
    }

    @Override
    public final void run() {
        // Type 0 mutes, other types unmute
        switch (type) {
            case 0:
                ((VolumeControl) this.target).mute(volume);
                return;
            default:
                ((VolumeControl) this.target).unmute(volume);
                return;
        }
    }

}
