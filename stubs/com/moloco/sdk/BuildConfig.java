// Stand-in for the Moloco SDK's build constants (the network's SDK is served only as an AAR): the
// SDK version that the stand-ins in com.moloco.sdk.publisher play.
package com.moloco.sdk;

public final class BuildConfig {
    public static final String SDK_VERSION_NAME = "4.13.0";

    private BuildConfig() {}
}
