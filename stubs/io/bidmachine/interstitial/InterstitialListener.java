// Stand-in for BidMachine's interstitial listener (the network's SDK is served only as an AAR).
package io.bidmachine.interstitial;

import io.bidmachine.utils.BMError;

public interface InterstitialListener {
    void onAdLoaded(InterstitialAd ad);

    void onAdLoadFailed(InterstitialAd ad, BMError error);

    void onAdImpression(InterstitialAd ad);

    void onAdClicked(InterstitialAd ad);

    void onAdExpired(InterstitialAd ad);

    void onAdShowFailed(InterstitialAd ad, BMError error);

    void onAdClosed(InterstitialAd ad, boolean finished);
}
