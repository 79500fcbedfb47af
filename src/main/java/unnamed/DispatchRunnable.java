/*
 * Bundles a manager, an ad and a Context with a selector so that a later run() can call one of two
 * static methods of class n with exactly those three values.
 */
package unnamed;

import android.content.Context;

public final class DispatchRunnable implements Runnable {

    public final com.applovin.impl.sdk.n manager;
    public final com.applovin.impl.sdk.ad.b ad;
    public final Context context;
    public final int selector;

    public DispatchRunnable(com.applovin.impl.sdk.n manager, com.applovin.impl.sdk.ad.b ad, Context context, int selector) {
        this.selector = selector;
        this.manager = manager;
        this.ad = ad;
        this.context = context;
    }

    @Override
    public final void run() {
        Context context = this.context;
        com.applovin.impl.sdk.ad.b ad = this.ad;
        com.applovin.impl.sdk.n manager = this.manager;
        // Only 0 goes to n.a; every other selector, negative ones included, goes to n.c.
        switch (this.selector) {
            case 0:
                com.applovin.impl.sdk.n.a(manager, ad, context);
                break;
            default:
                com.applovin.impl.sdk.n.c(manager, ad, context);
        }

    }
}
