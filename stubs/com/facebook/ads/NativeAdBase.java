// Stand-in for Meta Audience Network's native ad base (the network's SDK is served only as an AAR):
// loads the bid it is given on the main thread, and tells a native banner bid (markup "format"
// "native_banner") from a native one.
package com.facebook.ads;

import adnetworks.Markup;
import android.content.Context;

public abstract class NativeAdBase implements Ad {
    public enum MediaCacheFlag { NONE, ALL }

    private boolean destroyed;

    protected NativeAdBase(Context context, String placementId) {}

    public static NativeAdBase fromBidPayload(Context context, String placementId, String bid) {
        return "native_banner".equals(Markup.parse(bid).string("format"))
                ? new NativeBannerAd(context, placementId)
                : new NativeAd(context, placementId, new NativeAd.NativeOptions());
    }

    public NativeAdLoadConfigBuilder buildLoadAdConfig() {
        return new NativeAdLoadConfigBuilder();
    }

    public void loadAd(NativeLoadAdConfig config) {
        Markup bid = Markup.parse(config.bid);
        Markup.onMain(() -> {
            if (destroyed || config.listener == null) return;
            if (bid.failed()) {
                config.listener.onError(this, new AdError(bid.errorCode(), bid.message()));
            } else {
                config.listener.onAdLoaded(this);
            }
        });
    }

    /** A loaded ad stays valid until it is destroyed. */
    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void unregisterView() {}

    @Override
    public void destroy() {
        destroyed = true;
    }

    public static final class NativeLoadAdConfig {
        final NativeAdListener listener;
        final String bid;

        NativeLoadAdConfig(NativeAdListener listener, String bid) {
            this.listener = listener;
            this.bid = bid;
        }
    }

    public final class NativeAdLoadConfigBuilder {
        private NativeAdListener listener;
        private String bid;

        public NativeAdLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeAdLoadConfigBuilder withMediaCacheFlag(MediaCacheFlag flag) {
            return this;
        }

        public NativeAdLoadConfigBuilder withPreloadedIconView(int width, int height) {
            return this;
        }

        public NativeAdLoadConfigBuilder withBid(String bid) {
            this.bid = bid;
            return this;
        }

        public NativeLoadAdConfig build() {
            return new NativeLoadAdConfig(listener, bid);
        }
    }
}
