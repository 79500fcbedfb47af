// Stand-in for BidMachine's banner request (the network's SDK is served only as an AAR): a size and
// the bid payload to render.
package io.bidmachine.banner;

public final class BannerRequest {
    final BannerSize size;
    final String bidPayload;

    private BannerRequest(BannerSize size, String bidPayload) {
        this.size = size;
        this.bidPayload = bidPayload;
    }

    public static final class Builder {
        private BannerSize size;
        private String bidPayload;

        public Builder setSize(BannerSize size) {
            this.size = size;
            return this;
        }

        public Builder setBidPayload(String bidPayload) {
            this.bidPayload = bidPayload;
            return this;
        }

        public BannerRequest build() {
            return new BannerRequest(size, bidPayload);
        }
    }
}
