// Stand-in for Google Mobile Ads' native ad loader (Play services ads is served only as an AAR):
// loads one native ad for its ad unit on the main thread.
package com.google.android.gms.ads;

import adnetworks.Markup;
import android.content.Context;
import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(String adUnitId, NativeAd.OnNativeAdLoadedListener nativeAdListener, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.nativeAdListener = nativeAdListener;
        this.adListener = adListener;
    }

    /**
     * Whether the ad loads depends only on the request's ad unit id pattern, checked without any
     * network request. The SDK fetches ads over the network and can also fail with no fill or a
     * network error.
     */
    public void loadAd(AdRequest request) {
        Markup.onMain(() -> {
            LoadAdError refusal = request.refusal(adUnitId);
            if (refusal != null) {
                if (adListener != null) adListener.onAdFailedToLoad(refusal);
            } else if (nativeAdListener != null) {
                nativeAdListener.onNativeAdLoaded(new NativeAd(request.fill(adUnitId)));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        /**
         * The context is ignored here. The SDK's builder uses it to build the loader.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adUnitId, nativeAdListener, adListener);
        }
    }
}
