/*
 * Follows the host view's window attachment. On attach it registers the host's touch exploration
 * listener with the host's accessibility manager, and on detach it unregisters it, so registration
 * tracks whether the view is attached.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityManagerCompat;

public final class TouchExplorationListener implements View.OnAttachStateChangeListener {
    public final AccessibilityAwareView hostView;

    public TouchExplorationListener(AccessibilityAwareView accessibilityAwareView) {
        this.hostView = accessibilityAwareView;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        AccessibilityAwareView accessibilityAwareView = this.hostView;
        AccessibilityManager accessibilityManager = accessibilityAwareView.accessibilityManager;
        // All three conditions must hold: a listener exists, a manager exists, and the view
        // reports itself attached. Otherwise nothing is registered.
        if (accessibilityAwareView.touchExplorationListener != null && accessibilityManager != null && ViewCompat.isAttachedToWindow(accessibilityAwareView)) {
            AccessibilityManagerCompat.addTouchExplorationStateChangeListener(accessibilityManager, accessibilityAwareView.touchExplorationListener);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        AccessibilityAwareView accessibilityAwareView = this.hostView;
        AccessibilityManagerCompat.TouchExplorationStateChangeListener touchExplorationStateChangeListener = accessibilityAwareView.touchExplorationListener;
        // Removal checks only the listener and the manager, not attachment. The listener is read
        // once into a local so the same object is checked and removed.
        if (touchExplorationStateChangeListener != null) {
            AccessibilityManager accessibilityManager = accessibilityAwareView.accessibilityManager;
            if (accessibilityManager != null) {
                AccessibilityManagerCompat.removeTouchExplorationStateChangeListener(accessibilityManager, touchExplorationStateChangeListener);
            }
        }
    }
}
