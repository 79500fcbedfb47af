/*
 * Concrete element callback that, beyond the base handling, also removes failed or expired
 * elements from the controller using its elementMode, and calls onPhaseReady on the listener once
 * no element is pending and the phase can start.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.rendering.internal.adform.AdElement;
import io.bidmachine.util.AdError2;

public final class DefaultAdElementCallback extends AdElementCallback {

    public final AdController controller;

    public DefaultAdElementCallback(AdController controller) {
        super(controller);
        this.controller = controller;
    }

    @Override
    public final void onAdFormFailToLoad(AdElement adElement, AdError2 adError2) {
        super.onAdFormFailToLoad(adElement, adError2);
        // Runs after the base method has already logged, updated pendingElements and
        // activeElements, and possibly reported the failure.
        controller.removeElement(adElement, controller.elementMode);
    }

    @Override
    public final void onAdFormExpired(AdElement adElement, AdError2 adError2) {
        super.onAdFormExpired(adElement, adError2);
        controller.removeElement(adElement, controller.elementMode);
    }

    @Override
    public final void onAdFormReady(AdElement adElement) {
        // An element that loaded but is not set up is treated as a failed load, which removes it
        // and may report the failure.
        if (!adElement.isSetUp()) {
            onAdFormFailToLoad(adElement, new AdError2("Failed to setup ad element (" + adElement + ")"));
            return;
        }
        // For example, with two pending elements the first ready one returns here because the
        // other is still pending; only the second, finding pendingElements empty and
        // canStart(true) true, notifies.
        if (!controller.pendingElements.isEmpty() || !controller.phase.canStart(true)) {
            return;
        }
        controller.listener.onPhaseReady(controller);
    }

}
