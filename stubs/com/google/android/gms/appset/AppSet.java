// Stand-in for Play services' app set id (served only as an AAR): one random id per app, kept in
// the app's preferences, so it stays the same across starts.
package com.google.android.gms.appset;

import android.content.Context;
import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class AppSet {
    private AppSet() {
    }

    public static AppSetIdClient getClient(Context context) {
        return new AppSetIdClient(context.getApplicationContext());
    }

    public static final class AppSetIdClient {
        private final Context context;

        AppSetIdClient(Context context) {
            this.context = context;
        }

        public Task<AppSetIdInfo> getAppSetIdInfo() {
            SharedPreferences prefs = context.getSharedPreferences("appset_stand_in", Context.MODE_PRIVATE);
            String id = prefs.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("id", id).apply();
            }
            return Tasks.forResult(new AppSetIdInfo(id));
        }
    }

    public static final class AppSetIdInfo {
        /** The app's own scope. */
        public static final int SCOPE_APP = 1;
        private final String id;

        AppSetIdInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public int getScope() {
            return SCOPE_APP;
        }
    }
}
