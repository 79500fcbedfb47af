/*
 * Runs one of twenty-nine numbered actions on a stored target, chosen by an integer kind set at
 * construction, or a default action for any other kind. Most kinds forward to a static method of
 * the target's class. A few carry their logic here: a lock-guarded reference-count decrement, a
 * one-time release of a DRM session reference, a popup-state sync, and PlayerMessage delivery with
 * error logging. The target is kept as Object and cast only inside run, so a kind that does not
 * match the target's type fails with ClassCastException when run executes. Any kind outside 0 to
 * 28, including the 29 set by the PlayerMessage constructor, reaches the default branch.
 */
package unnamed;

import android.app.Activity;

import androidx.activity.ComponentActivity;
import androidx.activity.ComponentDialog;
import androidx.compose.ui.platform.AndroidComposeView;
import androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat;
import androidx.core.app.ActivityCompat;
import androidx.credentials.playservices.controllers.CreatePublicKeyCredential.CredentialProviderCreatePublicKeyCredentialController;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.video.CompositingVideoSinkProvider;
import androidx.work.CoroutineWorker;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl;
import com.appsflyer.api.AFActivityLifecycleCallbacksImpl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.util.Log;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.ironsource.adapters.bidmachine.banner.BidMachineBannerAdapter;
import com.ironsource.adapters.bigo.banner.BigoBannerAdapter;

import io.cloudx.sdk.internal.renderer.BaseWebView;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        // Each case casts target to its own expected type; kind 10, for example, needs a
        // CarouselLayoutManager and requests a new layout on it.
        switch (kind) {
            case 0:
                AFActivityLifecycleCallbacksImpl.a((AFActivityLifecycleCallbacksImpl) target);
                return;
            case 1:
                ActivityCompat.a((Activity) target);
                return;
            case 2:
                AndroidComposeView.b((AndroidComposeView) target);
                return;
            case 3:
                AndroidComposeViewAccessibilityDelegateCompat.a((AndroidComposeViewAccessibilityDelegateCompat) target);
                return;
            case 4:
                AppLovinFullscreenActivity.d((AppLovinFullscreenActivity) target);
                return;
            case 5:
                AppLovinNativeAdImpl.e((AppLovinNativeAdImpl) target);
                return;
            case 6:
                ReferenceCounter referenceCounter = (ReferenceCounter) target;
                // Under the lock, a closed counter is left alone; otherwise the count drops by
                // one, reaching exactly 0 calls finish, and falling below 0 stores an
                // IllegalStateException in error instead of throwing. A count of 1 finishes, and a
                // count of 0 stores the error.
                synchronized (referenceCounter.lock) {
                    if (!referenceCounter.closed) {
                        long remaining = referenceCounter.count - 1;
                        referenceCounter.count = remaining;
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                IllegalStateException exception = new IllegalStateException();
                                // Taking the lock again is allowed because Java monitors are
                                // reentrant.
                                synchronized (referenceCounter.lock) {
                                    referenceCounter.error = exception;
                                }
                            } else {
                                referenceCounter.finish();
                            }
                        }
                    }
                }
                return;
            case 7:
                BaseWebView.a((BaseWebView) target);
                return;
            case 8:
                BidMachineBannerAdapter.b((BidMachineBannerAdapter) target);
                return;
            case 9:
                BigoBannerAdapter.a((BigoBannerAdapter) target);
                return;
            case 10:
                ((CarouselLayoutManager) target).requestLayout();
                return;
            case 11:
                ((ViewStateHolder) target).setActive(true);
                return;
            case 12:
                ComponentActivity.c((ComponentActivity) target);
                return;
            case 13:
                ComponentDialog.a((ComponentDialog) target);
                return;
            case 14:
                CompositingVideoSinkProvider.a((CompositingVideoSinkProvider) target);
                return;
            case 15:
                ConstraintTrackingWorker.a((ConstraintTrackingWorker) target);
                return;
            case 16:
                CoroutineWorker.a((CoroutineWorker) target);
                return;
            case 17:
                CredentialProviderCreatePublicKeyCredentialController.$r8$lambda$5hlDM94MjJzc7w2nd16ozsS7vqI((CredentialProviderCreatePublicKeyCredentialController) target);
                return;
            case 18:
                DefaultAnalyticsCollector.h0((DefaultAnalyticsCollector) target);
                return;
            case 19:
                androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector.Q((androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector) target);
                return;
            case 20:
                DefaultAudioSink.c((DefaultAudioSink) target);
                return;
            case 21:
                com.google.android.exoplayer2.drm.d reference = (com.google.android.exoplayer2.drm.d) target;
                // The d flag makes this run once: if c is set it releases b, then the reference is
                // removed from e's preacquiredSessionReferences, and d is set so a second run does
                // nothing.
                if (!reference.d) {
                    if (reference.c != null) {
                        reference.c.release(reference.b);
                    }
                    reference.e.preacquiredSessionReferences.remove(reference);
                    reference.d = true;
                    return;
                }
                return;
            case 22:
                ((com.google.android.exoplayer2.drm.b) target).release(null);
                return;
            case 23:
                DefaultTimeBar.b((DefaultTimeBar) target);
                return;
            case 24:
                androidx.media3.ui.DefaultTimeBar.b((androidx.media3.ui.DefaultTimeBar) target);
                return;
            case 25:
                DownloadHelper.g((DownloadHelper) target);
                return;
            case 26:
                com.google.android.exoplayer2.offline.DownloadHelper.g((com.google.android.exoplayer2.offline.DownloadHelper) target);
                return;
            case 27:
                ((ActionHandler) target).execute();
                return;
            case 28:
                PopupMenuHolder popupMenuHolder = (PopupMenuHolder) target;
                // onPopupStateChanged receives the new state before popupShowing is updated, so
                // during that call the field still holds the previous value.
                boolean isPopupShowing = popupMenuHolder.autoCompleteTextView.isPopupShowing();
                popupMenuHolder.onPopupStateChanged(isPopupShowing);
                popupMenuHolder.popupShowing = isPopupShowing;
                return;
            default:
                // com.google.android.exoplayer2.f.b is called with the message; an
                // ExoPlaybackException is logged under the ExoPlayerImplInternal tag and reported
                // rather than escaping, while other exceptions propagate.
                PlayerMessage playerMessage = (PlayerMessage) target;
                try {
                    com.google.android.exoplayer2.f.b(playerMessage);
                    return;
                } catch (ExoPlaybackException e) {
                    Log.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    DebugLogger.report(e);
                    return;
                }
        }
    }

    /**
     * kind has to match the target's runtime type as cast in run; a mismatch shows up only when
     * run executes.
     */
    public TaskRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * This constructor fixes kind at 29, which has no case of its own, so run takes the default
     * PlayerMessage branch.
     */
    public TaskRunnable(com.google.android.exoplayer2.f playerInternal, PlayerMessage playerMessage) {
        this.kind = 29;
        this.target = playerMessage;
    }
}
