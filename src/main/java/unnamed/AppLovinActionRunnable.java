/*
 * Deferred task that, when run, passes its captured target to one of four static methods on
 * com.applovin.impl.j0, chosen by the action code.
 */
package unnamed;

public final class AppLovinActionRunnable implements Runnable {
    public final int action;
    public final com.applovin.impl.j0 target;

    public AppLovinActionRunnable(com.applovin.impl.j0 target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = this.action;
        com.applovin.impl.j0 handler = this.target;
        // Codes 0, 1 and 2 each have their own call; every other value, including negatives, falls
        // through to k.
        switch (i) {
            case 0:
                com.applovin.impl.j0.l(handler);
                return;
            case 1:
                com.applovin.impl.j0.j(handler);
                return;
            case 2:
                com.applovin.impl.j0.m(handler);
                return;
            default:
                com.applovin.impl.j0.k(handler);
        }
    }
}
