// Stand-in for BidMachine's rewarded request (the network's SDK is served only as an AAR).
package io.bidmachine.rewarded;

public final class RewardedRequest {
    final String bidPayload;

    private RewardedRequest(String bidPayload) {
        this.bidPayload = bidPayload;
    }

    public static final class Builder {
        private String bidPayload;

        public Builder setBidPayload(String bidPayload) {
            this.bidPayload = bidPayload;
            return this;
        }

        public RewardedRequest build() {
            return new RewardedRequest(bidPayload);
        }
    }
}
