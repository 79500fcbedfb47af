/*
 * Routes three listener callbacks to static handlers and passes each one the single stored target,
 * cast to the type that handler needs. Video events and timeouts go to POBAppOpenAd; forward
 * clicks go to POBAppOpenAdRenderer.
 */
package com.pubmatic.sdk.appopenad;

import com.pubmatic.sdk.appopenad.ui.POBAppOpenAdViewContainer;
import com.pubmatic.sdk.common.POBDataType;
import com.pubmatic.sdk.common.ui.POBVideoAdEventListener;
import com.pubmatic.sdk.common.utility.POBTimeoutHandler;

public final class AppOpenAdListenerAdapter implements POBVideoAdEventListener, POBTimeoutHandler.POBTimeoutHandlerListener, POBAppOpenAdViewContainer.OnForwardClickListener {

    /**
     * Typed as Object so one adapter class can serve both owners. The target must be a
     * POBAppOpenAd for the first two callbacks and a POBAppOpenAdRenderer for onForwardClick, or
     * the cast throws ClassCastException.
     */
    public final Object target;

    public AppOpenAdListenerAdapter(Object obj) {
        this.target = obj;
    }

    @Override // com.pubmatic.sdk.common.ui.POBVideoAdEventListener
    public void onVideoAdEvent(POBDataType.POBVideoAdEventType videoAdEventType) {
        POBAppOpenAd.VideoEventHandler.handleVideoAdEvent((POBAppOpenAd) this.target, videoAdEventType);
    }

    @Override // com.pubmatic.sdk.common.utility.POBTimeoutHandler.POBTimeoutHandlerListener
    public void onTimeout() {
        POBAppOpenAd.handleTimeout((POBAppOpenAd) this.target);
    }

    @Override // com.pubmatic.sdk.appopenad.ui.POBAppOpenAdViewContainer.OnForwardClickListener
    public void onForwardClick() {
        POBAppOpenAdRenderer.handleForwardClick((POBAppOpenAdRenderer) this.target);
    }
}
