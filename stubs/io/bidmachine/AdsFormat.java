// Stand-in for BidMachine's ad formats (the network's SDK is served only as an AAR).
package io.bidmachine;

public enum AdsFormat {
    Banner_320x50,
    Banner_300x250,
    Interstitial,
    Rewarded,
}
