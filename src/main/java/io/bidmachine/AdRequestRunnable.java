/*
 * Restarts an ad request's load. It tears down any earlier attempt and its response, clears the
 * status flags and re-arms the timeout. It then loads either from a preset bid payload or by
 * building a request from the context. Any throwable is logged and turned into a request failure.
 */
package io.bidmachine;

import android.content.Context;

import io.bidmachine.core.Logger;
import io.bidmachine.protobuf.ResponsePayload;
import io.bidmachine.utils.ErrorInfo;

import unnamed.ConstantMessage;

public final class AdRequestRunnable implements Runnable {
    public final AdRequest adRequest;
    public final Context context;

    public AdRequestRunnable(AdRequest adRequest, Context context) {
        this.adRequest = adRequest;
        this.context = context;
    }

    @Override
    public final void run() {
        final AdRequest adRequest = this.adRequest;
        try {
            // The old attempt is cancelled and its timeout dropped first, so the earlier timeout
            // is not left running alongside the new one.
            adRequest.cancel();
            adRequest.unsubscribeTimeOut();
            AdResponse adResponse = adRequest.adResponse;
            if (adResponse != null) {
                adResponse.detachAdRequest(adRequest);
                adRequest.adResponse = null;
            }
            // Both flags are cleared before the new timeout is armed, so the new attempt starts as
            // neither canceled nor completed.
            adRequest.isApiRequestCanceled.set(false);
            adRequest.isApiRequestCompleted.set(false);
            adRequest.subscribeTimeOut();
            adRequest.log(new ConstantMessage(6));
            adRequest.trackingObject.eventStart(TrackEventType.AuctionRequest);
            ResponsePayload bidPayload = adRequest.adRequestParameters.getBidPayload();
            if (bidPayload != null) {
                adRequest.processBidPayload(bidPayload);
            } else {
                adRequest.processRequestObject(this.context);
            }
        } catch (Throwable throwable) {
            Logger.log(throwable);
            adRequest.processRequestFail(ErrorInfo.fromThrowable("Exception loading ad request", throwable));
        }
    }
}
