// Stand-in for Google Mobile Ads' reward listener (Play services ads is served only as an AAR).
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem reward);
}
