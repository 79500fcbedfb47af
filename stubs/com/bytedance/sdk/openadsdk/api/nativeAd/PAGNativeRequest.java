// Stand-in for Pangle's native request (the network's SDK is served only as an AAR): the bid's ad
// markup.
package com.bytedance.sdk.openadsdk.api.nativeAd;

public class PAGNativeRequest {
    private String adString;

    public String getAdString() {
        return adString;
    }

    public void setAdString(String adString) {
        this.adString = adString;
    }
}
