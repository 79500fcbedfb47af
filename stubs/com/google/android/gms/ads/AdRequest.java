// Stand-in for Google Mobile Ads' ad request (Play services ads is served only as an AAR): an AdMob
// request, and what the stand-in service answers to one for an ad unit: an AdMob ad unit id
// ("ca-app-pub-<publisher>/<unit>") fills, any other is an invalid request.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.UUID;

public class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;

    private final String requestAgent;

    protected AdRequest(String requestAgent) {
        this.requestAgent = requestAgent;
    }

    public String getRequestAgent() {
        return requestAgent;
    }

    protected boolean servesAdUnit(String adUnitId) {
        return adUnitId != null && adUnitId.matches("ca-app-pub-\\d+/\\d+");
    }

    protected String sourceName() {
        return "AdMob Network";
    }

    /** The service's answer for [adUnitId]: the error of a request it refuses, else null. */
    public final LoadAdError refusal(String adUnitId) {
        return servesAdUnit(adUnitId) ? null
                : new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID: " + adUnitId, null);
    }

    /** The response of a fill for [adUnitId]. */
    public final ResponseInfo fill(String adUnitId) {
        return new ResponseInfo(new AdapterResponseInfo(sourceName(), adUnitId), new Bundle(),
                UUID.randomUUID().toString());
    }

    public static class Builder {
        private String requestAgent;

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(requestAgent);
        }
    }
}
