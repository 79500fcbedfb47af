// Stand-in for BidMachine's SDK facade (the network's SDK is served only as an AAR): initializes
// for a source id on the main thread, as the network does, and remembers the test mode.
package io.bidmachine;

import adnetworks.Markup;
import android.content.Context;

public final class BidMachine {
    private static volatile boolean initialized;
    private static volatile boolean testMode;

    private BidMachine() {}

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setTestMode(boolean enabled) {
        testMode = enabled;
    }

    public static void initialize(Context context, String sourceId, InitializationCallback callback) {
        if (sourceId == null || sourceId.isEmpty()) throw new IllegalArgumentException("source id is required");
        Markup.onMain(() -> {
            initialized = true;
            if (callback != null) callback.onInitialized();
        });
    }

    public interface InitializationCallback {
        void onInitialized();
    }
}
