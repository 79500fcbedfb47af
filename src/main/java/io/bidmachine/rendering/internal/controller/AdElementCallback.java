/*
 * Base callback that an ad element reports its lifecycle events to; it logs each one and keeps the
 * controller's pendingElements and activeElements collections in step. A load always drops the
 * element from pendingElements, then hands it to the subclass's onAdFormReady if it is the first
 * load or the element was still pending. A failed load or an expiry ends in removeAdElement, which
 * calls onElementsEmpty on the listener when no active element remains and the phase is active.
 */
package io.bidmachine.rendering.internal.controller;

import io.bidmachine.FileUtils;
import io.bidmachine.rendering.internal.adform.AdElement;
import io.bidmachine.util.AdError2;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AdElementCallback {

    /**
     * Shared controller whose tag, element collections, phase and listener every handler here
     * reads.
     */
    public final AdController controller;
    /**
     * Records that onAdFormLoaded has handled a load event; later load events reach onAdFormReady
     * only for elements that are still pending.
     */
    public final AtomicBoolean loaded;

    /**
     * loaded starts false, so the first onAdFormLoaded call always reaches onAdFormReady.
     */
    public AdElementCallback(AdController controller) {
        this.controller = controller;
        this.loaded = new AtomicBoolean(false);
    }

    public void onAdFormShown(AdElement adElement) {
        FileUtils.log(controller.tag, "AdElement (" + adElement + ") - onAdFormShown", false);
    }

    public void onAdFormFailToLoad(AdElement adElement, AdError2 adError2) {
        FileUtils.log(controller.tag, "AdElement (" + adElement + ") - onAdFormFailToLoad - " + adError2, true);
        // The element leaves pendingElements first, so a later load event for it no longer counts
        // as pending and is dropped once loaded is set.
        controller.pendingElements.remove(adElement);
        // Failure reaches the listener only if the element's notifiesFailure flag is set and the
        // phase is active; the removal below happens either way.
        if (adElement.notifiesFailure.get() && controller.phase.isActive()) {
            controller.listener.onElementFailed(controller, adError2);
        }
        removeAdElement(adElement);
    }

    public final void onAdFormLoaded(AdElement adElement) {
        // Only the first load, or the load of a still pending element, is handled
        boolean wasPending = controller.pendingElements.remove(adElement);
        // For example, the first load of element A passes by flipping loaded to true; a load of
        // element B then passes only because B was still pending, while a repeated load of A finds
        // it gone from pendingElements and returns.
        if (!loaded.compareAndSet(false, true) && !wasPending) {
            return;
        }
        FileUtils.log(controller.tag, "AdElement (" + adElement + ") - onAdFormLoaded", false);
        onAdFormReady(adElement);
    }

    public final void onAdFormFailToShow(AdElement adElement, AdError2 adError2) {
        FileUtils.log(controller.tag, "AdElement (" + adElement + ") - onAdFormFailToShow - " + adError2, true);
    }

    public void onAdFormExpired(AdElement adElement, AdError2 adError2) {
        FileUtils.log(controller.tag, "AdElement (" + adElement + ") - onAdFormExpired - " + adError2, true);
        removeAdElement(adElement);
    }

    public abstract void onAdFormReady(AdElement adElement);

    /**
     * Shared end step for failure and expiry; onElementsEmpty fires only when activeElements is
     * empty after this removal and the phase is active.
     */
    public final void removeAdElement(AdElement adElement) {
        controller.activeElements.remove(adElement);
        if (!controller.activeElements.isEmpty() || !controller.phase.isActive()) {
            return;
        }
        controller.listener.onElementsEmpty(controller);
    }

}
