/*
 * Forwards view-tree scroll events to one of two static handlers chosen by kind: 0 goes to
 * AndroidComposeView.a, any other value to d.b, each given the stored view.
 */
package unnamed;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.compose.ui.platform.AndroidComposeView;

public final class ScrollChangeDispatcher implements ViewTreeObserver.OnScrollChangedListener {

    /**
     * Must be an instance of the type its kind casts to, or every scroll callback throws
     * ClassCastException.
     */
    public final ViewGroup target;
    public final int kind;

    public ScrollChangeDispatcher(ViewGroup target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onScrollChanged() {
        switch (this.kind) {
            case 0:
                AndroidComposeView.a((AndroidComposeView) this.target);
                break;
            default:
                com.vungle.ads.internal.ui.view.d.b((com.vungle.ads.internal.ui.view.d) this.target);
                break;
        }
    }
}
