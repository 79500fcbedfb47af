// Stand-in helper for Google Mobile Ads' full-screen ads (Play services ads is served only as an
// AAR): an ad that shows once; showing it plays it through to its dismissal on the main thread.
package com.google.android.gms.ads;

import adnetworks.Markup;
import android.app.Activity;

public abstract class FullScreenAd {
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback callback;
    private boolean shown;

    protected FullScreenAd(ResponseInfo responseInfo) {
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Shows the ad in [activity]; [whileShown] runs between its impression and its dismissal. */
    protected final void play(Activity activity, Runnable whileShown) {
        boolean again = shown;
        shown = true;
        Markup.onMain(() -> {
            if (callback == null) return;
            if (again || activity == null) {
                callback.onAdFailedToShowFullScreenContent(
                        new AdError(AdRequest.ERROR_CODE_INTERNAL_ERROR, again ? "The ad has already been shown" : "No activity"));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            whileShown.run();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
