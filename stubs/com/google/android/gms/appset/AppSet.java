// Stand-in for Google Play services' app set id (served only as an AAR): one random id per app,
// kept in the app's preferences, so it stays the same across starts.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import java.util.UUID;

public final class AppSet {
    private AppSet() {}

    public static AppSetIdClient getClient(Context context) {
        return new Client(context.getApplicationContext());
    }

    /** A public class, so that callers that reach it by reflection can call it. */
    public static final class Client implements AppSetIdClient {
        private final Context context;

        Client(Context context) {
            this.context = context;
        }

        @Override
        public Task<AppSetIdInfo> getAppSetIdInfo() {
            SharedPreferences prefs = context.getSharedPreferences("gms_appset", Context.MODE_PRIVATE);
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).apply();
            }
            return Task.forResult(new AppSetIdInfo(id));
        }
    }
}
