// Stand-in for Google Play services' Block Store (served only as an AAR).
package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;

public interface BlockstoreClient {
    Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request);

    Task<Integer> storeBytes(StoreBytesData data);
}
