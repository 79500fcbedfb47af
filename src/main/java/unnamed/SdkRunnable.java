/*
 * A Runnable that calls a static method on the stored SDK object, chosen by kind: kind 0 calls e.b
 * and any other value calls e.c.
 */
package unnamed;

public final class SdkRunnable implements Runnable {
    public final int kind;
    public final com.applovin.impl.sdk.e sdk;

    public SdkRunnable(com.applovin.impl.sdk.e sdk, int kind) {
        this.kind = kind;
        this.sdk = sdk;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        com.applovin.impl.sdk.e sdk = this.sdk;
        switch (kind) {
            case 0:
                com.applovin.impl.sdk.e.b(sdk);
                return;
            default:
                com.applovin.impl.sdk.e.c(sdk);
                return;
        }
    }
}
