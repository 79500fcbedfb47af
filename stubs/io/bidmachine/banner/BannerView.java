// Stand-in for BidMachine's banner view (the network's SDK is served only as an AAR): loads the
// request's bid payload, reports its impression once the view is on screen and its clicks.
package io.bidmachine.banner;

import adnetworks.Markup;
import android.content.Context;
import android.widget.FrameLayout;
import io.bidmachine.models.AuctionResult;
import io.bidmachine.utils.BMError;

public class BannerView extends FrameLayout {
    private BannerListener listener;
    private Markup markup;
    private boolean impressed;
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
        setOnClickListener(view -> {
            if (listener != null && markup != null) listener.onAdClicked(this);
        });
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    /**
     * A loaded banner never expires in this stub, so onAdExpired is never called, unlike
     * BidMachine, which reports a loaded ad's expiry through onAdExpired.
     */
    public void load(BannerRequest request) {
        Markup loading = Markup.parse(request.bidPayload);
        Markup.onMain(() -> {
            if (destroyed || listener == null) return;
            if (request.size == null) {
                listener.onAdLoadFailed(this, new BMError(110, "banner size is required"));
            } else if (loading.failed()) {
                listener.onAdLoadFailed(this, new BMError(loading.errorCode(), loading.message()));
            } else {
                markup = loading;
                listener.onAdLoaded(this);
                if (isAttachedToWindow()) reportImpression();
            }
        });
    }

    public AuctionResult getAuctionResult() {
        Markup loaded = markup;
        return loaded == null ? null : () -> loaded.string("creativeId");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (markup != null && !impressed && !destroyed && listener != null) {
            impressed = true;
            listener.onAdImpression(this);
        }
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }
}
