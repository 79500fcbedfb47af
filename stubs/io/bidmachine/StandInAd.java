// Stand-in helper for BidMachine's ads (the network's SDK is served only as an AAR): one ad loaded
// from a bid payload, with its auction result, expiry and show state. The load answers on the main
// thread: the payload's error, or the creative it names.
package io.bidmachine;

import adnetworks.Markup;
import android.os.SystemClock;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public abstract class StandInAd {
    private Markup markup;
    private long loadedAt;
    private boolean shown;
    private boolean destroyed;

    protected final void loadPayload(String payload) {
        Markup loading = Markup.parse(payload);
        Markup.onMain(() -> {
            if (destroyed) return;
            if (loading.failed()) {
                onLoadFailed(new BMError(loading.errorCode(), loading.message()));
            } else {
                markup = loading;
                loadedAt = SystemClock.uptimeMillis();
                onLoaded();
            }
        });
    }

    protected abstract void onLoaded();

    protected abstract void onLoadFailed(BMError error);

    protected final Markup markup() {
        return markup;
    }

    public AuctionResult getAuctionResult() {
        Markup loaded = markup;
        return loaded == null ? null : () -> loaded.string("creativeId");
    }

    public boolean canShow() {
        return markup != null && !shown && !destroyed && !isExpired();
    }

    public boolean isExpired() {
        return markup != null && markup.expired(loadedAt);
    }

    /** Marks the ad shown; false when it can't be. */
    protected final boolean startShow() {
        if (!canShow()) return false;
        shown = true;
        return true;
    }

    public void destroy() {
        destroyed = true;
    }
}
