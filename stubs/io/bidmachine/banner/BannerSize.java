// Stand-in for BidMachine's banner sizes (the network's SDK is served only as an AAR).
package io.bidmachine.banner;

public enum BannerSize {
    Size_320x50,
    Size_300x250,
}
