// Stand-in for Meta Audience Network's native ad listener (the network's SDK is served only as an
// AAR).
package com.facebook.ads;

public interface NativeAdListener {
    void onAdLoaded(Ad ad);

    void onError(Ad ad, AdError error);

    void onLoggingImpression(Ad ad);

    void onMediaDownloaded(Ad ad);

    void onAdClicked(Ad ad);
}
