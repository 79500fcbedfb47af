/*
 * Adapts an AdProcessCallback to the UnifiedAdCallback interface; all behaviour comes from the
 * CallbackWrapper superclass it is handed to.
 */
package io.bidmachine;

import io.bidmachine.unified.UnifiedAdCallback;

import unnamed.CallbackWrapper;

public final class AdProcessCallbackAdapter extends CallbackWrapper implements UnifiedAdCallback {
     public AdProcessCallbackAdapter(AdProcessCallback adProcessCallback) {
         super(adProcessCallback);
     }
}
