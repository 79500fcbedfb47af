// Stand-in helper for Google Mobile Ads' preloaders (Play services ads is served only as an AAR):
// keeps up to the buffer size of ready ads per preload id, filled on the main thread from the
// configuration's ad unit and request; a poll hands one out and starts its refill.
package com.google.android.gms.ads.preload;

import adnetworks.Markup;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class StandInPreloader<A> {
    private final Function<ResponseInfo, A> makeAd;
    private final Map<String, Entry<A>> entries = new ConcurrentHashMap<>();

    public StandInPreloader(Function<ResponseInfo, A> makeAd) {
        this.makeAd = makeAd;
    }

    private static final class Entry<A> {
        final PreloadConfiguration configuration;
        final PreloadCallbackV2 callback;
        final ArrayDeque<A> ready = new ArrayDeque<>();

        Entry(PreloadConfiguration configuration, PreloadCallbackV2 callback) {
            this.configuration = configuration;
            this.callback = callback;
        }
    }

    public boolean start(String preloadId, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        Entry<A> entry = new Entry<>(configuration, callback);
        if (entries.putIfAbsent(preloadId, entry) != null) return false;
        fill(preloadId, entry);
        return true;
    }

    private void fill(String preloadId, Entry<A> entry) {
        // A fill needs only an ad unit id that matches the request's pattern, and it never makes a
        // network request. The SDK loads each ad from the network and can also fail with no fill
        // or a network error.
        Markup.onMain(() -> {
            if (entries.get(preloadId) != entry) return;
            String adUnitId = entry.configuration.adUnitId;
            LoadAdError refusal = entry.configuration.request.refusal(adUnitId);
            if (refusal != null) {
                entry.callback.onAdFailedToPreload(preloadId, refusal);
                return;
            }
            while (true) {
                ResponseInfo response;
                synchronized (entry) {
                    if (entry.ready.size() >= entry.configuration.bufferSize) return;
                    response = entry.configuration.request.fill(adUnitId);
                    entry.ready.add(makeAd.apply(response));
                }
                entry.callback.onAdPreloaded(preloadId, response);
            }
        });
    }

    public boolean isAdAvailable(String preloadId) {
        Entry<A> entry = entries.get(preloadId);
        if (entry == null) return false;
        synchronized (entry) {
            return !entry.ready.isEmpty();
        }
    }

    public A pollAd(String preloadId) {
        Entry<A> entry = entries.get(preloadId);
        if (entry == null) return null;
        A ad;
        boolean exhausted;
        synchronized (entry) {
            ad = entry.ready.poll();
            exhausted = entry.ready.isEmpty();
        }
        if (ad != null) {
            if (exhausted) entry.callback.onAdsExhausted(preloadId);
            fill(preloadId, entry);
        }
        return ad;
    }

    public boolean destroy(String preloadId) {
        return entries.remove(preloadId) != null;
    }

    public void destroyAll() {
        entries.clear();
    }
}
