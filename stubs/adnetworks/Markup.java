// Shared by the ad network stand-ins in stubs/ (BidMachine, Mintegral, Meta, Pangle, Moloco,
// Google Mobile Ads): how a stand-in network reads the markup that an adapter hands it, and how it
// answers on the main thread as the networks do. Markup that is a JSON object may name "error"
// (the network's error code) with "message", or the creative's "creativeId", "title", "appName",
// "iconUrl", "videoLength", "format", "reward" and "ttlMs"; any other markup loads as an opaque
// creative with none of them.
package adnetworks;

import android.os.Handler;
import android.os.Looper;
import org.json.JSONException;
import org.json.JSONObject;

public final class Markup {
    private final JSONObject json;

    private Markup(JSONObject json) {
        this.json = json;
    }

    public static Markup parse(String markup) {
        try {
            return new Markup(new JSONObject(markup == null ? "" : markup));
        } catch (JSONException notJson) {
            return new Markup(new JSONObject());
        }
    }

    public boolean failed() {
        return json.has("error");
    }

    public int errorCode() {
        return json.optInt("error");
    }

    public String message() {
        return json.optString("message", "error " + errorCode());
    }

    public String string(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    public int integer(String key, int fallback) {
        return json.optInt(key, fallback);
    }

    public boolean flag(String key, boolean fallback) {
        return json.optBoolean(key, fallback);
    }

    /** Whether a creative loaded at [loadedAtMs] (uptime) has outlived its "ttlMs". */
    public boolean expired(long loadedAtMs) {
        return json.has("ttlMs") && android.os.SystemClock.uptimeMillis() - loadedAtMs > json.optLong("ttlMs");
    }

    public static void onMain(Runnable block) {
        new Handler(Looper.getMainLooper()).post(block);
    }
}
