/*
 * Forwards three untyped arguments to one of two static calls, picked by kind, each time the view
 * tree it is registered on finishes a global layout pass.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.inmobi.ads.WatermarkData;

public final class GlobalLayoutAction implements ViewTreeObserver.OnGlobalLayoutListener {

    public final int kind;

    public final Object first;
    public final Object second;
    public final Object third;

    public GlobalLayoutAction(Object object, Object object2, Object object3, int i) {
        this.kind = i;
        this.first = object;
        this.second = object2;
        this.third = object3;
    }

    @Override
    public final void onGlobalLayout() {
        // The casts happen here, so arguments of the wrong type throw ClassCastException at layout
        // time, not at construction; any kind but 0 uses f1.h.
        switch (this.kind) {
            case 0:
                com.inmobi.media.d70.a((com.inmobi.media.d70) this.first, (byte[]) this.second, (WatermarkData) this.third);
                return;
            default:
                com.applovin.impl.f1.h((com.applovin.impl.f1) this.first, (View) this.second, (FrameLayout) this.third);
                return;
        }
    }
}
