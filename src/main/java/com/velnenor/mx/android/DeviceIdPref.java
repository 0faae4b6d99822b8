package com.velnenor.mx.android;

import android.content.Context;

/**
 * Class to help with setting or getting the device id from the
 * SharedPreferences.
 */
public class DeviceIdPref extends Pref {

    public DeviceIdPref(Context context) {
        super(context, "deviceIdPref");
    }

    @Override
    public String getString() {
         // On the first read with nothing stored, the in-memory id is saved. Later reads, in this
         // or later processes, return that stored value.
         String str = super.getString();
         if (str == null) {
             str = DeviceId.getInstance().toString();
             set(str);
         }
         return str;
    }
    /**
     * The device id is not stored as an int.
     *
     * @return Always 0.
     */
    @Override
    public int getInt() {
        return 0;
    }

    /**
     * Return the device id stored in the preferences.
     *
     * @param c An instance of Context.
     * @return the device id string
     */
    public static String getStoredDeviceId(Context c) {
        // Reading also creates and stores an id when none exists.
        return new DeviceIdPref(c).getString();
    }
}
