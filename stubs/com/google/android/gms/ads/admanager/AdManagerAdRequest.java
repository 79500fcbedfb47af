// Stand-in for Google Ad Manager's ad request (Play services ads is served only as an AAR): the
// stand-in service fills Ad Manager ad unit paths ("/<network>/<unit>").
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.AdRequest;

public class AdManagerAdRequest extends AdRequest {
    private AdManagerAdRequest(String requestAgent) {
        super(requestAgent);
    }

    @Override
    protected boolean servesAdUnit(String adUnitId) {
        return adUnitId != null && adUnitId.matches("/\\d+/.+");
    }

    @Override
    protected String sourceName() {
        return "Google Ad Manager";
    }

    public static class Builder {
        private String requestAgent;

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(requestAgent);
        }
    }
}
