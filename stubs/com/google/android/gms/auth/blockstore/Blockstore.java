// Stand-in for Google Play services' Block Store (served only as an AAR): byte values by key,
// kept in the app's preferences (Base64), where the real one keeps them across reinstalls.
package com.google.android.gms.auth.blockstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import java.util.HashMap;
import java.util.Map;

public final class Blockstore {
    private Blockstore() {}

    public static BlockstoreClient getClient(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gms_blockstore", Context.MODE_PRIVATE);
        return new BlockstoreClient() {
            @Override
            public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
                Map<String, RetrieveBytesResponse.BlockstoreData> found = new HashMap<>();
                for (String key : request.getKeys()) {
                    String value = prefs.getString(key, null);
                    if (value != null) {
                        found.put(key, new RetrieveBytesResponse.BlockstoreData(Base64.decode(value, Base64.NO_WRAP)));
                    }
                }
                return Task.forResult(new RetrieveBytesResponse(found));
            }

            @Override
            public Task<Integer> storeBytes(StoreBytesData data) {
                prefs.edit().putString(data.getKey(), Base64.encodeToString(data.getBytes(), Base64.NO_WRAP)).apply();
                return Task.forResult(data.getBytes().length);
            }
        };
    }
}
