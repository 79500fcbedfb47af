// Stand-in for the Moloco SDK (the network's SDK is served only as an AAR): initializes for an app
// key and, as the SDK does, queues a metrics event for each init in its own database ("metrics-db",
// table "events"), which grows until something prunes it. Answers on the main thread.
package com.moloco.sdk.publisher;

import adnetworks.Markup;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;

public final class Moloco {
    private Moloco() {}

    public static void initialize(MolocoInitParams params, MolocoInitializationListener listener) {
        boolean valid = params.appKey != null && !params.appKey.isEmpty();
        if (valid) queueMetric(params.context.getDatabasePath("metrics-db"), "sdk_init");
        Markup.onMain(() -> listener.onMolocoInitializationStatus(
                new MolocoInitStatus(valid, valid ? "initialized" : "app key is required")));
    }

    private static void queueMetric(File path, String name) {
        path.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                    + " timestamp INTEGER, eventType TEXT, data BLOB, tags TEXT)");
            ContentValues row = new ContentValues();
            row.put("name", name);
            row.put("timestamp", System.currentTimeMillis());
            row.put("eventType", "count");
            db.insert("events", null, row);
        }
    }
}
