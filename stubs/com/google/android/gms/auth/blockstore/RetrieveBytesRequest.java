// Stand-in for Google Play services' Block Store (served only as an AAR).
package com.google.android.gms.auth.blockstore;

import java.util.ArrayList;
import java.util.List;

/**
 * Keys only, unlike Play services, whose builder can also retrieve all.
 */
public final class RetrieveBytesRequest {
    private final List<String> keys;

    private RetrieveBytesRequest(List<String> keys) {
        this.keys = keys;
    }

    public List<String> getKeys() {
        return keys;
    }

    public static final class Builder {
        private List<String> keys = new ArrayList<>();

        public Builder setKeys(List<String> keys) {
            this.keys = new ArrayList<>(keys);
            return this;
        }

        public RetrieveBytesRequest build() {
            return new RetrieveBytesRequest(keys);
        }
    }
}
