/*
 * Runnable that passes its captured com.ironsource.m6 target to one of three static m6 methods,
 * chosen by an action code.
 */
package unnamed;

public final class IronSourceTaskRunnable implements Runnable {
    public final int action;
    public final com.ironsource.m6 target;

    public IronSourceTaskRunnable(com.ironsource.m6 target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        int i = this.action;
        com.ironsource.m6 navigator = this.target;
        // 0 selects e, 1 selects f, and any other value selects d.
        switch (i) {
            case 0:
                com.ironsource.m6.e(navigator);
                return;
            case 1:
                com.ironsource.m6.f(navigator);
                return;
            default:
                com.ironsource.m6.d(navigator);
                return;
        }
    }
}
