// Stand-in for BidMachine's rewarded ad (the network's SDK is served only as an AAR): loads the
// request's bid payload; show plays the creative through to its close on the main thread and
// grants the reward unless the payload's "reward" is false.
package io.bidmachine.rewarded;

import adnetworks.Markup;
import android.content.Context;
import io.bidmachine.StandInAd;
import io.bidmachine.utils.BMError;

public class RewardedAd extends StandInAd {
    private RewardedListener listener;

    public RewardedAd(Context context) {}

    public void setListener(RewardedListener listener) {
        this.listener = listener;
    }

    public void load(RewardedRequest request) {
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
            boolean granted = markup().flag("reward", true);
            if (granted) listener.onAdRewarded(this);
            listener.onAdClosed(this, granted);
        });
    }
}
