// Stand-in for Google Mobile Ads' rewarded ad (Play services ads is served only as an AAR): the
// reward is earned while the ad shows.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

public class RewardedAd extends FullScreenAd {
    public RewardedAd(ResponseInfo responseInfo) {
        super(responseInfo);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        play(activity, () -> listener.onUserEarnedReward(new RewardItem() {
            @Override
            public int getAmount() {
                return 1;
            }

            @Override
            public String getType() {
                return "reward";
            }
        }));
    }
}
