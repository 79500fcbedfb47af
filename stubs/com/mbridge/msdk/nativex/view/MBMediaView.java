// Stand-in for Mintegral's native media view (the network's SDK is served only as an AAR): shows a
// campaign's media; a tap on a video takes it to full screen and the next one back.
package com.mbridge.msdk.nativex.view;

import android.content.Context;
import android.widget.FrameLayout;
import com.mbridge.msdk.out.Campaign;
import com.mbridge.msdk.out.OnMBMediaViewListener;

public class MBMediaView extends FrameLayout {
    private Campaign campaign;
    private boolean allowFullScreen = true;
    private OnMBMediaViewListener listener;
    private boolean fullScreen;

    public MBMediaView(Context context) {
        super(context);
        setOnClickListener(view -> {
            if (campaign == null || campaign.getVideoLength() <= 0 || !allowFullScreen || listener == null) return;
            fullScreen = !fullScreen;
            if (fullScreen) listener.onEnterFullscreen(); else listener.onExitFullscreen();
        });
    }

    public void setNativeAd(Campaign campaign) {
        this.campaign = campaign;
    }

    public void setIsAllowFullScreen(boolean allow) {
        allowFullScreen = allow;
    }

    public void setOnMediaViewListener(OnMBMediaViewListener listener) {
        this.listener = listener;
    }
}
