// Stand-in for Google Mobile Ads' preload configuration (Play services ads is served only as an
// AAR): the ad unit, its request and how many ads to keep ready.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdRequest;

public final class PreloadConfiguration {
    final String adUnitId;
    final AdRequest request;
    final int bufferSize;

    private PreloadConfiguration(String adUnitId, AdRequest request, int bufferSize) {
        this.adUnitId = adUnitId;
        this.request = request;
        this.bufferSize = bufferSize;
    }

    public static final class Builder {
        private final String adUnitId;
        private AdRequest request = new AdRequest.Builder().build();
        private int bufferSize = 1;

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder setAdRequest(AdRequest request) {
            this.request = request;
            return this;
        }

        public Builder setBufferSize(int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        public PreloadConfiguration build() {
            return new PreloadConfiguration(adUnitId, request, bufferSize);
        }
    }
}
