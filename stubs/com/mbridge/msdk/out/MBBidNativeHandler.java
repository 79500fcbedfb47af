// Stand-in for Mintegral's bidding native loader (the network's SDK is served only as an AAR):
// loads one campaign from the bid token it is given, on the main thread.
package com.mbridge.msdk.out;

import adnetworks.Markup;
import android.content.Context;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MBBidNativeHandler {
    private final Map<String, Object> properties;
    private NativeListener.NativeAdListener listener;
    private String creativeId;
    private boolean released;

    /**
     * The context argument is ignored in this stub, while Mintegral's handler needs it for
     * loading.
     */
    public MBBidNativeHandler(Map<String, Object> properties, Context context) {
        this.properties = properties;
    }

    public static Map<String, Object> getNativeProperties(String placementId, String unitId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("placement_id", placementId);
        properties.put("unit_id", unitId);
        return properties;
    }

    public void setAdListener(NativeListener.NativeAdListener listener) {
        this.listener = listener;
    }

    public void bidLoad(String token) {
        Markup loading = Markup.parse(token);
        Markup.onMain(() -> {
            if (released || listener == null) return;
            if (properties.get("unit_id") == null) {
                listener.onAdLoadError("unit id is required");
            } else if (loading.failed()) {
                listener.onAdLoadError(loading.message());
            } else {
                creativeId = loading.string("creativeId");
                Campaign campaign = new Campaign(
                        loading.string("appName"), loading.string("iconUrl"), loading.integer("videoLength", 0));
                listener.onAdLoaded(Collections.singletonList(campaign), 0);
            }
        });
    }

    public String getCreativeIdWithUnitId() {
        return creativeId;
    }

    public void bidRelease() {
        released = true;
    }
}
