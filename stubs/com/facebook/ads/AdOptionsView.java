// Stand-in for Meta Audience Network's AdChoices view (the network's SDK is served only as an
// AAR): a tap on it stands for the user hiding the ad.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    private OnAdClosedListener onAdClosedListener;

    public AdOptionsView(Context context, NativeAdBase ad, Object nativeAdLayout) {
        super(context);
        setOnClickListener(view -> {
            if (onAdClosedListener != null) onAdClosedListener.onAdClosed();
        });
    }

    public void setOnAdClosedListener(OnAdClosedListener listener) {
        onAdClosedListener = listener;
    }

    public interface OnAdClosedListener {
        void onAdClosed();
    }
}
