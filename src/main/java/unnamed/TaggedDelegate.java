/*
 * One class implements many unrelated single-method callback interfaces, and each instance holds
 * an int kind and two objects captured at construction. Callbacks cast first and second to the
 * types they expect and forward them, with their own arguments, to a static helper or listener.
 * Where several uses share one interface, kind picks the branch, and every switch on kind sends
 * unlisted values to its default branch. Calling a callback on an instance built for another use
 * can make its casts throw ClassCastException. Two branches do real work here: loading stored
 * events with their metadata, and deleting uploaded events or recording dropped ones.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.arch.core.util.Function;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.applovin.mediation.adapter.listeners.MaxSignalCollectionListener;
import com.applovin.mediation.adapters.GoogleAdManagerMediationAdapter;
import com.applovin.mediation.adapters.GoogleMediationAdapter;
import com.applovin.mediation.adapters.UnityAdsMediationAdapter;
import com.applovin.mediation.unity.MaxUnityAdManager;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.explorestack.protobuf.MessageOrBuilder;
import com.facebook.ads.AudienceNetworkAds;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector$TrackInfo$Factory;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.inject.Provider;
import com.google.firebase.messaging.RequestDeduplicator;
import com.ironsource.R6;
import com.ironsource.S6$a;
import com.pubmatic.sdk.appopenad.POBAppOpenAdRenderer;
import com.pubmatic.sdk.common.ctaoverlay.POBCTAOverlayData;
import com.pubmatic.sdk.common.ctaoverlay.POBCTAOverlayHandler;
import com.pubmatic.sdk.common.utility.POBImageDownloadManager;
import com.pubmatic.sdk.webrendering.mraid.POBMraidRenderer;
import com.pubmatic.sdk.webrendering.ui.POBAdViewContainer;
import com.unity3d.ads.AdExpiredListener;
import com.unity3d.ads.BannerAd;
import com.unity3d.ads.IUnityAdsTokenListener;
import com.unity3d.ads.InterstitialAd;
import com.unity3d.ads.RewardedAd;

import io.cloudx.adapter.digitalturbine.DigitalTurbineRewardedAdapter;
import io.cloudx.adapter.meta.Initializer;
import io.cloudx.adapter.unityads.UnityAdsAdViewAdapter;
import io.cloudx.adapter.unityads.UnityAdsAdViewAdapter$load$1;
import io.cloudx.adapter.unityads.UnityAdsInterstitialAdapter;
import io.cloudx.adapter.unityads.UnityAdsInterstitialAdapter$load$1;
import io.cloudx.adapter.unityads.UnityAdsRewardedAdapter;
import io.cloudx.adapter.unityads.UnityAdsRewardedAdapter$load$1;
import io.cloudx.sdk.CloudXLogger;
import io.cloudx.sdk.adapter.CloudXAdapterInitListener;
import io.cloudx.sdk.internal.renderer.mraid.MraidBridge;
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView;
import io.cloudx.sdk.internal.renderer.vast.VastBridge;
import io.cloudx.sdk.internal.renderer.vast.VastWebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class TaggedDelegate implements
        ListenerSet.Event,
        DefaultTrackSelector$TrackInfo$Factory,
        DefaultTrackSelector.TrackInfo.Factory,
        InneractiveFullScreenAdRewardedListener,
        OnCompleteListener,
        OnUserEarnedRewardListener,
        AudienceNetworkAds.InitListener,
        TimeProvider,
        AppLovinSdk.SdkInitializationListener,
        WebViewCompat.WebMessageListener,
        ProviderListener,
        Continuation,
        R6.a.a_2,
        DatabaseFunction,
        AdExpiredListener,
        IUnityAdsTokenListener,
        GuardedSection,
        Function,
        POBMraidRenderer.POBCTAOverlayDataListener,
        POBImageDownloadManager.POBImageDownloadListener,
        com.mbridge.msdk.config.component.load.downloader.database.c.a,
        com.applovin.impl.w2.a,
        io.bidmachine.utils.lazy.b {
    // Selects which behaviour the shared callback methods run.
    public final int kind;
    /**
     * Captured objects whose types depend on which callback an instance serves. Each method casts
     * them, so a mismatched pairing throws ClassCastException when that callback runs.
     */
    public final Object first;
    public final Object second;

    public TaggedDelegate(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void a(com.applovin.impl.n2 source, com.applovin.impl.v2 target) {
        com.applovin.impl.g0.a((com.applovin.impl.g0) first, (List) second, source, target);
    }

    @Override
    public void onProviderAvailable(Provider provider) {
        ((ProviderListener) first).onProviderAvailable(provider);
        ((ProviderListener) second).onProviderAvailable(provider);
    }

    @Override
    public void a(com.mbridge.msdk.config.component.load.downloader.database.b downloadTask) {
        com.mbridge.msdk.config.component.load.downloader.core.g.a((com.mbridge.msdk.config.component.load.downloader.core.g) first, (CountDownLatch) second, downloadTask);
    }

    @Override
    public Object apply(Object p) {
        switch (kind) {
            // Fills one batch of up to loadBatchSize events, first from the context's own priority
            // and then from the remaining priorities in EventPriority.values() order. It then
            // attaches each event's metadata rows. With a batch size of 100 and 70 events loaded
            // at the own priority, the next priority is asked for 30.
            case 16: {
                EventStore store = (EventStore) first;
                EventContext eventContext = (EventContext) second;
                SQLiteDatabase sQLiteDatabase = (SQLiteDatabase) p;
                StoreConfig config = store.config;
                ArrayList events = store.loadEvents(sQLiteDatabase, eventContext, config.loadBatchSize);
                for (EventPriority priority : EventPriority.values()) {
                    // The context's own priority was loaded above, so it is skipped to avoid
                    // fetching those events twice.
                    if (priority == eventContext.priority) {
                        continue;
                    }
                    // The remaining room is recomputed on each pass because events grows; once it
                    // reaches zero, later priorities are not queried.
                    int i2 = config.loadBatchSize - events.size();
                    if (i2 <= 0) {
                        break;
                    }
                    events.addAll(store.loadEvents(sQLiteDatabase, eventContext.withPriority(priority), i2));
                }
                HashMap hashMap = new HashMap();
                // Builds a clause such as event_id IN (4,7,9), with commas only between ids, so
                // metadata for the whole batch comes from one query.
                StringBuilder sb = new StringBuilder("event_id IN (");
                for (int i3 = 0; i3 < events.size(); i3++) {
                    sb.append(((PersistedEvent) events.get(i3)).id);
                    if (i3 < events.size() - 1) {
                        sb.append(',');
                    }
                }
                sb.append(')');
                // The projection order must match the column indexes read below: 0 is event_id, 1
                // is name and 2 is value.
                Cursor query = sQLiteDatabase.query("event_metadata", new String[] { "event_id", "name", "value" }, sb.toString(), null, null, null, null);
                try {
                    while (query.moveToNext()) {
                        long j = query.getLong(0);
                        // Metadata rows are grouped per event id, and the set is created on the
                        // first row seen for that id.
                        Set set = (Set) hashMap.get(j);
                        if (set == null) {
                            set = new HashSet();
                            hashMap.put(j, set);
                        }
                        set.add(new MetadataEntry(query.getString(1), query.getString(2)));
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading a row throws.
                    query.close();
                }
                ListIterator listIterator = events.listIterator();
                while (listIterator.hasNext()) {
                    PersistedEvent persistedEvent = (PersistedEvent) listIterator.next();
                    long j2 = persistedEvent.id;
                    // Events with no metadata rows are left as loaded.
                    if (!hashMap.containsKey(j2)) {
                        continue;
                    }
                    EventRecordBuilder builder = persistedEvent.record.toBuilder();
                    for (MetadataEntry entry : (Set<MetadataEntry>) hashMap.get(j2)) {
                        builder.addMetadata(entry.name, entry.value);
                    }
                    // Replacing through the iterator keeps the batch order and size. The new event
                    // has the same id and context, and its rebuilt record carries the metadata.
                    listIterator.set(new PersistedEvent(j2, persistedEvent.context, builder.build()));
                }
                return events;
            }
            default: {
                // Any other kind treats the argument as an m5 and returns the result of the static
                // b.z call with the captured ad and motion event.
                com.applovin.impl.sdk.ad.b ad = (com.applovin.impl.sdk.ad.b) first;
                MotionEvent motionEvent = (MotionEvent) second;
                com.applovin.impl.m5 adWebView = (com.applovin.impl.m5) p;
                return com.applovin.impl.sdk.ad.b.z(ad, motionEvent, adWebView);
            }
        }
    }

    @Override
    public void cancel() {
        S6$a.b((Handler) first, (Runnable) second);
    }

    @Override
    public Object create(ComponentContainer componentContainer) {
        String iid = (String) first;
        DebugLogger logger = (DebugLogger) second;
        // The container is cast to RequestQueue to fetch the Context, so only a RequestQueue can
        // be passed here.
        Context applicationContext = (Context) ((RequestQueue) componentContainer).get(Context.class);
        String str;
        // The helper is chosen by logger.type, not by kind: types 4, 5 and 6 call c, b and d, and
        // any other type calls a. The resulting string is paired with the captured iid.
        switch (logger.type) {
            case 4: {
                str = FirebaseCommonRegistrar.c(applicationContext);
                break;
            }
            case 5: {
                str = FirebaseCommonRegistrar.b(applicationContext);
                break;
            }
            case 6: {
                str = FirebaseCommonRegistrar.d(applicationContext);
                break;
            }
            default: {
                str = FirebaseCommonRegistrar.a(applicationContext);
            }
        }
        return new NamedVersion(iid, str);
    }

    @Override
    public List create(int i, TrackGroup trackGroup, int[] ints) {
        // Kind 2 expects second to be an int array and calls d; any other kind expects a String
        // and calls b.
        switch (kind) {
            case 2: {
                return DefaultTrackSelector.d((DefaultTrackSelector.Parameters) first, (int[]) second, i, trackGroup, ints);
            }
            default: {
                return DefaultTrackSelector.b((DefaultTrackSelector.Parameters) first, (String) second, i, trackGroup, ints);
            }
        }
    }

    @Override
    public List create(int i, com.google.android.exoplayer2.source.TrackGroup trackGroup, int[] ints) {
        // The same split for the older track selector: kind 1 passes an int array to b, and other
        // kinds pass a String to e.
        switch (kind) {
            case 1: {
                return com.google.android.exoplayer2.trackselection.DefaultTrackSelector.b((com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters) first, (int[]) second, i, trackGroup, ints);
            }
            default: {
                return com.google.android.exoplayer2.trackselection.DefaultTrackSelector.e((com.google.android.exoplayer2.trackselection.DefaultTrackSelector.Parameters) first, (String) second, i, trackGroup, ints);
            }
        }
    }

    @Override
    public Object execute() {
        EventUploader uploader = (EventUploader) first;
        switch (kind) {
            // Kind 21 deletes the given event ids from the events table; an empty iterable skips
            // the statement entirely.
            case 21: {
                Iterable iterable = (Iterable) second;
                EventStore store = (EventStore) uploader.eventStore;
                // Calling getClass throws NullPointerException if the store is null, before any
                // SQL is built.
                store.getClass();
                if (iterable.iterator().hasNext()) {
                    String concat = "DELETE FROM events WHERE _id in ".concat(EventStore.toIdList(iterable));
                    store.getDatabase().compileStatement(concat).execute();
                }
                break;
            }
            default: {
                // Other kinds read second as a map from a String key to an Integer count and
                // record each count as dropped with reason INVALID_PAYLOD. For example, an entry
                // with key A and count 3 records 3 drops against A.
                for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) second).entrySet()) {
                    HealthStore healthStore = uploader.healthStore;
                    long intValue = ((Integer) entry.getValue()).intValue();
                    Object key = entry.getKey();
                    ((EventStore) healthStore).recordDroppedEvent(intValue, DropReason.INVALID_PAYLOD, (String) key);
                }
            }
        }
        // Both branches return null, so the result carries no data.
        return null;
    }

    @Override
    public Object get() {
        // Wraps the first string in brackets and follows it with the static helper's string for
        // second, so a first value of init gives [init] followed by that text.
        return String.format("[%s] %s", (String) first, io.bidmachine.b.b((MessageOrBuilder) second));
    }

    @Override
    public void invoke(Object obj) {
        DefaultAnalyticsCollector.r((AnalyticsListener.EventTime) first, (TrackSelectionParameters) second, (AnalyticsListener) obj);
    }

    @Override
    public void onAdExpired(Object obj) {
        // Kind 17 treats the expired ad as a BannerAd for the view adapter, kind 18 as an
        // InterstitialAd, and any other kind as a RewardedAd. A mismatched ad type throws
        // ClassCastException.
        switch (kind) {
            case 17: {
                UnityAdsAdViewAdapter$load$1.a((UnityAdsAdViewAdapter) first, (String) second, (BannerAd) obj);
                break;
            }
            case 18: {
                UnityAdsInterstitialAdapter$load$1.a((UnityAdsInterstitialAdapter) first, (String) second, (InterstitialAd) obj);
                break;
            }
            default: {
                UnityAdsRewardedAdapter$load$1.a((UnityAdsRewardedAdapter) first, (String) second, (RewardedAd) obj);
            }
        }
    }

    @Override
    public void onAdRewarded(InneractiveAdSpot inneractiveAdSpot) {
        DigitalTurbineRewardedAdapter.a((DigitalTurbineRewardedAdapter) first, (String) second, inneractiveAdSpot);
    }

    @Override
    public void onCTAOverlayDataReceived(POBCTAOverlayData pOBCTAOverlayData) {
        POBAppOpenAdRenderer.b((POBAppOpenAdRenderer) first, (POBAdViewContainer) second, pOBCTAOverlayData);
    }

    @Override
    public void onComplete(com.google.android.gms.tasks.Task task) {
        ((IntentResultHandler) first).handle((Intent) second);
    }

    @Override
    public void onComplete(Map map) {
        // In this callback, first is the String and second is the handler.
        POBCTAOverlayHandler.d((String) first, (POBCTAOverlayHandler) second, map);
    }

    @Override
    public void onInitialized(AudienceNetworkAds.InitResult initResult) {
        Initializer.a((CloudXLogger) first, (CloudXAdapterInitListener) second, initResult);
    }

    @Override
    public void onPostMessage(WebView webView, WebMessageCompat webMessageCompat, Uri uri, boolean z, JavaScriptReplyProxy javaScriptReplyProxy) {
        // Kind 12 routes the message to the MraidWebView helper with its bridge; any other kind
        // routes it to the VastWebView helper.
        switch (kind) {
            case 12: {
                MraidWebView.b((MraidWebView) first, (MraidBridge) second, webView, webMessageCompat, uri, z, javaScriptReplyProxy);
                break;
            }
            default: {
                VastWebView.b((VastWebView) first, (VastBridge) second, webView, webMessageCompat, uri, z, javaScriptReplyProxy);
            }
        }
    }

    @Override
    public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
        MaxUnityAdManager.o((MaxUnityAdManager) first, (MaxUnityAdManager.Listener) second, appLovinSdkConfiguration);
    }

    @Override
    public void onUnityAdsTokenReady(String token) {
        UnityAdsMediationAdapter.a((UnityAdsMediationAdapter) first, (MaxSignalCollectionListener) second, token);
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        int kind = this.kind;
        Object first = this.first;
        // Kind 7 passes the reward to GoogleAdManagerMediationAdapter and any other kind to
        // GoogleMediationAdapter, each with the captured String.
        switch (kind) {
            case 7: {
                GoogleAdManagerMediationAdapter.a((GoogleAdManagerMediationAdapter) first, (String) second, rewardItem);
                break;
            }
            default: {
                GoogleMediationAdapter.a((GoogleMediationAdapter) first, (String) second, rewardItem);
            }
        }
    }

    @Override
    public Object then(com.google.android.gms.tasks.Task task) {
        RequestDeduplicator requestDeduplicator = (RequestDeduplicator) first;
        String key = (String) second;
        // While holding the deduplicator's monitor, removes key from its b and returns the same
        // task unchanged, so the chain continues with the original task.
        synchronized (requestDeduplicator) {
            requestDeduplicator.b.remove(key);
            return task;
        }
    }
}
