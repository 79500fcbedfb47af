/*
 * Task that sets an element's visibility: type 0 updates an AdView2's isVisible flag and calls its
 * onVisible or onHidden hook, while any other type applies the visibility to an AdElement and
 * leaves it locked.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.AdView2;
import io.bidmachine.rendering.internal.TaskRunnable;
import io.bidmachine.rendering.internal.adform.AdElement;

import kotlinx.coroutines.CoroutineScope;

public final class VisibilityRunnable implements TaskRunnable {

    public final int type;
    public final Object target;
    public final boolean visible;
    public final CoroutineScope scope;

    /**
     * The type required of target depends on visibilityType, because run casts it without a check.
     */
    public VisibilityRunnable(Object target, CoroutineScope scope, boolean visible, int visibilityType) {
        this.type = visibilityType;
        this.target = target;
        this.visible = visible;
        this.scope = scope;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0: {
                AdView2 adView2 = (AdView2) this.target;
                // The change is measured before the flag is overwritten; onVisible or onHidden
                // runs on every call, but notifyVisibilityChanged runs only when the value flips,
                // e.g. true to false and not true to true.
                boolean isVisibilityChanged = adView2.isVisible != visible;
                adView2.isVisible = visible;

                if (visible) {
                    adView2.onVisible();
                } else {
                    adView2.onHidden();
                }
                if (isVisibilityChanged) {
                    adView2.notifyVisibilityChanged(visible);
                }
                return;
            }
            default: {
                // Applies the visibility, then marks the element as locked
                AdElement adElement = (AdElement) this.target;
                adElement.applyVisibility(visible);
                adElement.locked = true;
                return;
            }
        }
    }

}
