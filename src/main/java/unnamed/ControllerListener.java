/*
 * Adapts a controller callback to one of two static handlers on the owner. Kind 0 passes the
 * argument as a B8, and any other kind passes it as an Activity, each together with the result
 * given to a.
 */
package unnamed;

import android.app.Activity;

import com.ironsource.B8;
import com.ironsource.Ob;

public final class ControllerListener implements com.ironsource.sdk.controller.l.a {
    public final int kind;
    public final Ob owner;
    public final Object argument;
    public ControllerListener(Ob owner, Object argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void a(com.ironsource.sdk.controller.f.a result) {
        int kind = this.kind;
        Object argument = this.argument;
        Ob owner = this.owner;
        // If kind and the stored argument's type do not agree, the cast throws ClassCastException.
        switch (kind) {
            case 0:
                Ob.f(owner, (B8) argument, result);
                return;
            default:
                Ob.b(owner, (Activity) argument, result);
        }
    }
}
