// Stand-in for Play services' advertising id service (part of a device's Play services, not
// served): the binder a bound client talks to. Transaction 1 answers the id (one random id per
// device, kept in preferences), transaction 2 whether the user limited ad tracking.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Parcel;
import java.util.UUID;

public class AdvertisingIdServiceBinder extends Binder {
    public static final String DESCRIPTOR = "com.google.android.gms.ads.identifier.AdvertisingIdService";
    private final SharedPreferences prefs;

    public AdvertisingIdServiceBinder(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("adid_stand_in", Context.MODE_PRIVATE);
        attachInterface(null, DESCRIPTOR);
    }

    /** The user's choice in the device settings. */
    public void setLimitAdTracking(boolean limit) {
        prefs.edit().putBoolean("limit", limit).apply();
    }

    public String getId() {
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code != 1 && code != 2) return false;
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(getId());
        } else {
            reply.writeInt(prefs.getBoolean("limit", false) ? 1 : 0);
        }
        return true;
    }
}
