/*
 * Task that performs one of four actions on its target, chosen by mode: 0 pauses a Playable, 1
 * plays it, 2 starts an AdWorker, and any other value releases an AdElement's visibility lock.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.AdWorker;
import io.bidmachine.rendering.internal.Playable;
import io.bidmachine.rendering.internal.TaskRunnable;
import io.bidmachine.rendering.internal.adform.AdElement;

import kotlinx.coroutines.CoroutineScope;

public final class PlaybackRunnable implements TaskRunnable {

    public final int mode;
    public final Object target;
    public final CoroutineScope scope;

    /**
     * The type target must have depends on type, because run casts it without a check; for
     * example, type 2 needs an AdWorker.
     */
    public PlaybackRunnable(Object adController, CoroutineScope scope, int type) {
        this.mode = type;
        this.target = adController;
        this.scope = scope;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                ((Playable) target).pause();
                return;
            case 1:
                ((Playable) target).play();
                return;
            case 2:
                ((AdWorker) target).start();
                return;
            default: {
                // Unlocks the element, then applies the last requested visibility
                AdElement adElement = (AdElement) target;
                // locked is cleared before applyVisibility runs, the reverse of the order
                // VisibilityRunnable uses when it locks an element.
                adElement.locked = false;
                adElement.applyVisibility(adElement.lastVisible);
                return;
            }
        }
    }

}
