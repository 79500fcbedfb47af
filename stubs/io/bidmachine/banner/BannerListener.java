// Stand-in for BidMachine's banner listener (the network's SDK is served only as an AAR).
package io.bidmachine.banner;

import io.bidmachine.utils.BMError;

public interface BannerListener {
    void onAdLoaded(BannerView ad);

    void onAdLoadFailed(BannerView ad, BMError error);

    void onAdImpression(BannerView ad);

    void onAdShowFailed(BannerView ad, BMError error);

    void onAdClicked(BannerView ad);

    void onAdExpired(BannerView ad);
}
