// Stand-in for Mintegral's SDK (the network's SDK is served only as an AAR): initializes for an app
// id and key on the main thread, as the network does, and reports its status meanwhile.
package com.mbridge.msdk;

import adnetworks.Markup;
import android.content.Context;
import com.mbridge.msdk.out.SDKInitStatusListener;
import java.util.HashMap;
import java.util.Map;

public class MBridgeSDK {
    public enum Status { NOT_STARTED, INITIALIZING, COMPLETED }

    private volatile Status status = Status.NOT_STARTED;

    public Status getStatus() {
        return status;
    }

    public Map<String, String> getMBConfigurationMap(String appId, String appKey) {
        Map<String, String> map = new HashMap<>();
        map.put("appId", appId);
        map.put("appKey", appKey);
        return map;
    }

    public void init(Map<String, String> configuration, Context context, SDKInitStatusListener listener) {
        status = Status.INITIALIZING;
        String appId = configuration.get("appId");
        String appKey = configuration.get("appKey");
        Markup.onMain(() -> {
            if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
                status = Status.NOT_STARTED;
                if (listener != null) listener.onInitFail("app id and key are required");
            } else {
                status = Status.COMPLETED;
                if (listener != null) listener.onInitSuccess();
            }
        });
    }
}
