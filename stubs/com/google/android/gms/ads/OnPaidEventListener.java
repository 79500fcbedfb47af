// Stand-in for Google Mobile Ads' paid event listener (Play services ads is served only as an AAR).
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
