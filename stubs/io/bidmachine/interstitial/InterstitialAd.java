// Stand-in for BidMachine's interstitial ad (the network's SDK is served only as an AAR): loads the
// request's bid payload; show plays the creative through to its close on the main thread.
package io.bidmachine.interstitial;

import adnetworks.Markup;
import android.content.Context;
import io.bidmachine.StandInAd;
import io.bidmachine.utils.BMError;

public class InterstitialAd extends StandInAd {
    private InterstitialListener listener;

    public InterstitialAd(Context context) {}

    public void setListener(InterstitialListener listener) {
        this.listener = listener;
    }

    public void load(InterstitialRequest request) {
        loadPayload(request.bidPayload);
    }

    @Override
    protected void onLoaded() {
        if (listener != null) listener.onAdLoaded(this);
    }

    @Override
    protected void onLoadFailed(BMError error) {
        if (listener != null) listener.onAdLoadFailed(this, error);
    }

    public void show() {
        boolean showing = startShow();
        Markup.onMain(() -> {
            if (listener == null) return;
            if (!showing) {
                listener.onAdShowFailed(this, new BMError(107, "ad can't be shown"));
                return;
            }
            listener.onAdImpression(this);
            listener.onAdClosed(this, true);
        });
    }
}
