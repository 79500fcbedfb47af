/*
 * Adapts one of two SDK init steps to a Kotlin one-argument function, so context setup can hand it
 * a service and get the helper's result back. Which step runs is fixed by the order of the
 * constructor arguments, not by any flag.
 */
package io.cloudx.sdk.internal;

import io.cloudx.sdk.internal.bid.BidTokenCollectionCoalescer;
import io.cloudx.sdk.internal.config.ConfigService;

import kotlin.jvm.functions.Function1;

// Mode 0 handles the config service, any other mode the bid token coalescer.
public final class SdkInitStep implements Function1 {

    public final int mode;

    public final CXSdk sdk;
    public final CXSdk.OwnedInitServices ownedServices;

    /**
     * Taking the owned services first selects mode 1, the bid token path.
     */
    public SdkInitStep(CXSdk.OwnedInitServices ownedServices, CXSdk sdk) {
        this.mode = 1;
        this.ownedServices = ownedServices;
        this.sdk = sdk;
    }

    /**
     * Taking the sdk first selects mode 0, the config path, so swapping the arguments at a call
     * site silently switches steps.
     */
    public SdkInitStep(CXSdk sdk, CXSdk.OwnedInitServices ownedServices) {
        this.mode = 0;
        this.sdk = sdk;
        this.ownedServices = ownedServices;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (mode) {
            case 0: {
                // An argument of the wrong type fails here with ClassCastException.
                ConfigService it = (ConfigService) arg;
                return CXSdk$initializeSdkContext$2.a(sdk, ownedServices, it);
            }
            default: {
                BidTokenCollectionCoalescer it = (BidTokenCollectionCoalescer) arg;
                return CXSdk$initializeSdkContext$2.b(ownedServices, sdk, it);
            }
        }
    }
}
