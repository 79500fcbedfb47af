// Stand-in for BidMachine's interstitial request (the network's SDK is served only as an AAR).
package io.bidmachine.interstitial;

public final class InterstitialRequest {
    final String bidPayload;

    private InterstitialRequest(String bidPayload) {
        this.bidPayload = bidPayload;
    }

    public static final class Builder {
        private String bidPayload;

        public Builder setBidPayload(String bidPayload) {
            this.bidPayload = bidPayload;
            return this;
        }

        public InterstitialRequest build() {
            return new InterstitialRequest(bidPayload);
        }
    }
}
