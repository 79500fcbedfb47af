// Stand-in for the Moloco SDK's init parameters (the network's SDK is served only as an AAR).
package com.moloco.sdk.publisher;

import android.content.Context;

public final class MolocoInitParams {
    final Context context;
    final String appKey;

    public MolocoInitParams(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
    }
}
