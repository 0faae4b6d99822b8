/*
 * register builds its id locally from the package, the senders and a random UUID and caches it in
 * shared preferences, whereas Google's client gets the id from Google's servers.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's push client (not served by any registry here). register hands out a
 * registration id made for this app and the given senders, kept per app and sender as the real
 * service keeps it, and fails with SERVICE_NOT_AVAILABLE without a network.
 */
public class GoogleCloudMessaging {

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null || cm.getActiveNetworkInfo() == null) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        String key = mContext.getPackageName() + ":" + String.join(",", senderIds);
        SharedPreferences ids = mContext.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
        String id = ids.getString(key, null);
        if (id == null) {
            id = key + ":" + UUID.randomUUID();
            ids.edit().putString(key, id).commit();
        }
        return id;
    }
}
