// Stand-in for Pangle's SDK settings (the network's SDK is served only as an AAR): the mediation
// user data that the SDK sends with its requests.
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {
    private static volatile String userData;

    private PAGConfig() {}

    public static void setUserData(String data) {
        userData = data;
    }
}
