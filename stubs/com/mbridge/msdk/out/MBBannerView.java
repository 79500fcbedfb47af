// Stand-in for Mintegral's banner view (the network's SDK is served only as an AAR): loads the bid
// token it is given for its placement, reports its impression once the view is on screen, and its
// clicks.
package com.mbridge.msdk.out;

import adnetworks.Markup;
import android.content.Context;
import android.widget.FrameLayout;

public class MBBannerView extends FrameLayout {
    private BannerAdListener listener;
    private BannerSize size;
    private MBridgeIds ids;
    private Markup markup;
    private boolean impressed;
    private boolean released;

    public MBBannerView(Context context) {
        super(context);
        setOnClickListener(view -> {
            if (listener != null && markup != null) listener.onClick(ids);
        });
    }

    public void init(BannerSize size, String placementId, String unitId) {
        this.size = size;
        this.ids = new MBridgeIds(placementId, unitId);
    }

    /**
     * Does nothing in this stub, so the banner never reloads on its own; Mintegral's view
     * refreshes on this interval.
     */
    public void setRefreshTime(int seconds) {}

    /**
     * Ignored in this stub; Mintegral's view shows a close button when this is allowed.
     */
    public void setAllowShowCloseBtn(boolean allow) {}

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void loadFromBid(String token) {
        Markup loading = Markup.parse(token);
        Markup.onMain(() -> {
            if (released || listener == null) return;
            if (size == null || ids == null) {
                listener.onLoadFailed(ids, "banner view is not initialized");
            } else if (loading.failed()) {
                listener.onLoadFailed(ids, loading.message());
            } else {
                markup = loading;
                listener.onLoadSuccessed(ids);
                reportImpression();
            }
        });
    }

    public String getCreativeIdWithUnitId() {
        return markup == null ? null : markup.string("creativeId");
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (markup != null && !impressed && !released && listener != null && isAttachedToWindow()) {
            impressed = true;
            listener.onLogImpression(ids);
        }
    }

    public void release() {
        released = true;
        listener = null;
    }
}
