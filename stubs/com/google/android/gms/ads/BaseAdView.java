// Stand-in for Google Mobile Ads' banner view (Play services ads is served only as an AAR): loads
// its ad unit with a request on the main thread, reports the impression once the loaded view is on
// screen and its clicks.
package com.google.android.gms.ads;

import adnetworks.Markup;
import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean loaded;
    private boolean impressed;
    private boolean destroyed;

    protected BaseAdView(Context context) {
        super(context);
        setOnClickListener(view -> {
            if (loaded && adListener != null) adListener.onAdClicked();
        });
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        onPaidEventListener = listener;
    }

    public void loadAd(AdRequest request) {
        Markup.onMain(() -> {
            // With no ad listener set, nothing loads and the view never counts as loaded. The SDK
            // loads regardless of whether a listener is set.
            if (destroyed || adListener == null) return;
            LoadAdError refusal = adSize == null
                    ? new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "The ad size must be set", null)
                    : request.refusal(adUnitId);
            if (refusal != null) {
                adListener.onAdFailedToLoad(refusal);
                return;
            }
            loaded = true;
            impressed = false;
            adListener.onAdLoaded();
            reportImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (loaded && !impressed && !destroyed && adListener != null && isAttachedToWindow()) {
            impressed = true;
            adListener.onAdImpression();
        }
    }

    /**
     * Pause and resume do nothing in this stub. The SDK pauses and resumes the ad's rendering.
     */
    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
    }
}
