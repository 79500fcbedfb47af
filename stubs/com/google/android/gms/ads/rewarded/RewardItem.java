// Stand-in for Google Mobile Ads' reward (Play services ads is served only as an AAR).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
