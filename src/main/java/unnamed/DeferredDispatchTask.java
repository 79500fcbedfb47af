/*
 * A Runnable that binds a kind code, a target and an argument at construction and, when run,
 * performs one of 30 actions chosen by kind. Each action casts target and argument to the types it
 * needs. Most kinds pass both straight to a static method of a media, ad, crash-reporting, work or
 * download class. A few carry their own logic: forwarding ad state, refreshing database tokens,
 * handing off providers, running a task under a thread configuration, pre-acquiring DRM sessions
 * and completing a future. Kinds 0 to 28 have explicit cases, and any other value falls to the
 * default DownloadHelper call.
 */
package unnamed;

import android.media.AudioTrack;
import android.os.StrictMode;

import androidx.concurrent.futures.AbstractResolvableFuture;
import androidx.lifecycle.DispatchQueue;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.preload.BasePreloadManager;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import com.applovin.adview.AppLovinFullscreenActivity;
import com.applovin.impl.sdk.AppLovinAdServiceImpl;
import com.applovin.mediation.adapters.AppLovinAdapterAdViewListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ConditionVariable;
import com.google.firebase.crashlytics.internal.common.CrashlyticsController;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.database.core.Repo;
import com.google.firebase.inject.Provider;
import com.ironsource.B2;
import com.mbridge.msdk.config.component.asy.AsyCpt;
import com.mbridge.msdk.config.component.cal.CalCpt;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public final class DeferredDispatchTask implements Runnable {
    /**
     * Selects the branch in run() and is fixed at construction, so one instance always performs
     * the same action.
     */
    public final int kind;
    /**
     * Receiver of the action; the type it must have depends on kind, and it is cast only when
     * run() executes.
     */
    public final Object target;
    /**
     * Payload for the action, also cast per kind; for kind 2 it is a TokenResult whose token may
     * be null.
     */
    public final Object argument;

   public DeferredDispatchTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // Each case returns right after its action, so no case falls through into the next.
        switch (this.kind) {
                case 0:
                com.google.android.exoplayer2.source.ads.a aVar = (com.google.android.exoplayer2.source.ads.a) this.target;
                MediaSource.MediaPeriodId mediaPeriodId = (MediaSource.MediaPeriodId) this.argument;
                // The ads media source is read from the target's field b and given the ad group
                // and ad index carried by the period id.
                AdsMediaSource adsMediaSource = aVar.b;
                adsMediaSource.adsLoader.handlePrepareComplete(adsMediaSource, mediaPeriodId.adGroupIndex, mediaPeriodId.adIndexInAdGroup);
                return;
            case 1:
                com.google.android.exoplayer2.source.ads.b bVar = (com.google.android.exoplayer2.source.ads.b) this.target;
                AdPlaybackState adPlaybackState = (AdPlaybackState) this.argument;
                // The state is forwarded to c only while b is false; otherwise the update is
                // dropped.
                if (!bVar.b) {
                    bVar.c.onAdPlaybackState(adPlaybackState);
                    return;
                }
                return;
            case 2:
                TokenChangeListener tokenChangeListener = (TokenChangeListener) this.target;
                String str = ((TokenResult) this.argument).token;
                // The listener's own kind picks the token: 0 handles the auth token and any other
                // value the app check token, along mirrored paths.
                int i = tokenChangeListener.kind;
                boolean z = true;
                switch (i) {
                    case 0:
                        Repo repo = tokenChangeListener.repo;
                        repo.j.g("Auth token changed, triggering auth token refresh", null);
                        DatabaseConnection connection = repo.c;
                        connection.logger.g("Auth token refreshed.", null);
                        // The token is stored whether or not the connection is up; while
                        // disconnected nothing is sent.
                        connection.authToken = str;
                        if (connection.isConnected()) {
                            // A non-null token is sent with sendAuth(false); a null token instead
                            // sends an unauth action with an empty map.
                            if (str != null) {
                                connection.sendAuth(false);
                                return;
                            }
                            Checks.verify(connection.isConnected(), "Must be connected to send unauth.");
                            // authToken was just set to str, which is null on this path, so z
                            // stays true and the check passes; for example, a null token skips
                            // sendAuth and reaches sendAction.
                            if (connection.authToken != null) {
                                z = false;
                            }
                            Checks.verify(z, "Auth token must not be set.");
                            connection.sendAction("unauth", false, Collections.EMPTY_MAP, null);
                            return;
                        }
                        return;
                    default:
                        Repo repo2 = tokenChangeListener.repo;
                        repo2.j.g("App check token changed, triggering app check token refresh", null);
                        DatabaseConnection connection2 = repo2.c;
                        connection2.logger.g("App check token refreshed.", null);
                        // Same flow as the auth branch: store the token, then, only while
                        // connected, send the app check token if it is non-null or an unappcheck
                        // action if it is null.
                        connection2.appCheckToken = str;
                        if (connection2.isConnected()) {
                            if (str != null) {
                                connection2.sendAppCheck(false);
                                return;
                            }
                            Checks.verify(connection2.isConnected(), "Must be connected to send unauth.");
                            if (connection2.appCheckToken != null) {
                                z = false;
                            }
                            Checks.verify(z, "App check token must not be set.");
                            connection2.sendAction("unappcheck", false, Collections.EMPTY_MAP, null);
                            return;
                        }
                        return;
                }
            case 3:
                // This case and the other one-call cases pass target and argument unchanged to a
                // static method of the named class; if kind and argument types don't match, the
                // cast throws ClassCastException.
                AppLovinAdServiceImpl.e((AppLovinAdLoadListener) this.target, (com.applovin.impl.sdk.ad.b) this.argument);
                return;
            case 4:
                AppLovinAdapterAdViewListener.a((AppLovinAdapterAdViewListener) this.target, (AppLovinAd) this.argument);
                return;
            case 5:
                AppLovinFullscreenActivity.e((AppLovinFullscreenActivity) this.target, (Long) this.argument);
                return;
            case 6:
                AppLovinFullscreenActivity.f((AppLovinFullscreenActivity) this.target, (com.applovin.impl.r2) this.argument);
                return;
            case 7:
                AsyCpt.g((AsyCpt) this.target, (com.mbridge.msdk.config.component.base.b) this.argument);
                return;
            case 8:
                AudioRendererEventListener.EventDispatcher.c((AudioRendererEventListener.EventDispatcher) this.target, (String) this.argument);
                return;
            case 9:
                androidx.media3.exoplayer.audio.AudioRendererEventListener.EventDispatcher.l((androidx.media3.exoplayer.audio.AudioRendererEventListener.EventDispatcher) this.target, (String) this.argument);
                return;
            case 10:
                B2.N((B2) this.target, (com.ironsource.lg) this.argument);
                return;
            case 11:
                B2.P((B2) this.target, (Map) this.argument);
                return;
            case 12:
                BasePreloadManager.a((BasePreloadManager) this.target, (androidx.media3.exoplayer.source.MediaSource) this.argument);
                return;
            case 13:
                CalCpt.g((com.mbridge.msdk.config.manager.callback.c) this.target, (HashMap) this.argument);
                return;
            case 14:
                PendingProvider pendingProvider = (PendingProvider) this.target;
                Provider provider = (Provider) this.argument;
                // NOT_PROVIDED is a sentinel: only the first call finds it and installs the
                // provider, and any later call reaches the error below.
                if (pendingProvider.delegate == PendingProvider.NOT_PROVIDED) {
                    ProviderHandler handler;
                    // Handler and delegate are swapped under the instance lock, and the handler is
                    // called only after the lock is released, so the callback runs without holding
                    // it.
                    synchronized (pendingProvider) {
                        handler = pendingProvider.handler;
                        pendingProvider.handler = null;
                        pendingProvider.delegate = provider;
                    }
                    handler.onProviderAvailable(provider);
                    return;
                }
                CoroutineErrors.raise("provide() can be called only once.");
                return;
            case 15:
                LazyProviderSet providerSet = (LazyProviderSet) this.target;
                Provider provider2 = (Provider) this.argument;
                // While values is null the provider is parked in pendingProviders; once values
                // exists, the provider is resolved at once with get() and its result is stored,
                // both under the set's lock.
                synchronized (providerSet) {
                    if (providerSet.values == null) {
                        providerSet.pendingProviders.add(provider2);
                    } else {
                        providerSet.values.add(provider2.get());
                    }
                }
                return;
            case 16:
                ConstraintTracker.a((List) this.target, (ConstraintTracker) this.argument);
                return;
            case 17:
                ConstraintTrackingWorker.b((ConstraintTrackingWorker) this.target, (WorkFuture) this.argument);
                return;
            case 18:
                CrashlyticsController crashlyticsController = (CrashlyticsController) this.target;
                String str2 = (String) this.argument;
                CrashFileFilter crashFileFilter = CrashlyticsController.t;
                crashlyticsController.c(str2, Boolean.FALSE);
                return;
            case 19:
                CrashlyticsCore.h((CrashlyticsCore) this.target, (Map) this.argument);
                return;
            case 20:
                CrashlyticsCore.c((CrashlyticsCore) this.target, (Throwable) this.argument);
                return;
            case 21:
                CrashlyticsCore.d((CrashlyticsCore) this.target, (String) this.argument);
                return;
            case 22:
                PriorityThreadConfig threadConfig = (PriorityThreadConfig) this.target;
                Runnable runnable = (Runnable) this.argument;
                // Priority and StrictMode policy are applied to the thread running this task
                // before the wrapped runnable starts, so the runnable executes under them.
                android.os.Process.setThreadPriority(threadConfig.threadPriority);
                StrictMode.ThreadPolicy threadPolicy = threadConfig.threadPolicy;
                // A null policy leaves the thread's current StrictMode policy in place.
                if (threadPolicy != null) {
                    StrictMode.setThreadPolicy(threadPolicy);
                }
                runnable.run();
                return;
            case 23:
                DefaultAudioSink.a((AudioTrack) this.target, (ConditionVariable) this.argument);
                return;
            case 24:
                androidx.media3.exoplayer.audio.DefaultAudioSink.b((AudioSink.Listener) this.target, (AudioSink.AudioTrackConfig) this.argument);
                return;
            case 25:
                com.google.android.exoplayer2.drm.d dVar = (com.google.android.exoplayer2.drm.d) this.target;
                Format format = (Format) this.argument;
                DefaultDrmSessionManager defaultDrmSessionManager = dVar.e;
                // A session is pre-acquired only when prepareCallsCount is non-zero and d is
                // false; otherwise nothing happens.
                if (defaultDrmSessionManager.prepareCallsCount != 0 && !dVar.d) {
                    // checkNotNull throws if playbackLooper is unset; the acquired session is kept
                    // in c, and this reference is then added to preacquiredSessionReferences.
                    dVar.c = defaultDrmSessionManager.acquireSession(Assertions.checkNotNull(defaultDrmSessionManager.playbackLooper), dVar.b, format, false);
                    defaultDrmSessionManager.preacquiredSessionReferences.add(dVar);
                    return;
                }
                return;
            case 26:
                Callable callable = (Callable) this.target;
                // The completer's future is completed from the callable: with its return value on
                // success, or with the thrown exception through setException.
                AbstractResolvableFuture abstractResolvableFuture = (CallbackFuture) ((FutureCompleter) this.argument).future;
                try {
                    abstractResolvableFuture.set(callable.call());
                    return;
                } catch (Exception e) {
                    abstractResolvableFuture.setException(e);
                    return;
                }
            case 27:
                DispatchQueue.a((DispatchQueue) this.target, (Runnable) this.argument);
                return;
            case 28:
                DownloadHelper.c((DownloadHelper) this.target, (IOException) this.argument);
                return;
            // Kind 29 and any value outside 0 to 28 land here.
            default:
                DownloadHelper.f((DownloadHelper) this.target, (DownloadHelper.Callback) this.argument);
                return;
        }
    }
}
