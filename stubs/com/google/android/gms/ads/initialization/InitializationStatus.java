// Stand-in for Google Mobile Ads' init status (Play services ads is served only as an AAR).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {}
