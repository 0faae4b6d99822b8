/*
 * Reads and sets whether a named location provider is enabled through the secure system settings.
 */
package com.velnenor.mx.android.ui;

import android.content.Context;
import android.provider.Settings;

import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

public class LocationSettings {

    private Context mContext;

    public LocationSettings(Context context) {
        mContext = context;
    }

    public boolean isEnabled(String locationProvider) {
        return Settings.Secure.isLocationProviderEnabled(mContext.getContentResolver(),
                locationProvider);
    }

    /**
     * Returns true when the change was written. If the write throws SecurityException, the error
     * is reported and logged and false is returned.
     */
    public boolean setEnabled(String locationProvider, boolean enabled) {
        boolean success;
        try {
            Settings.Secure.setLocationProviderEnabled(mContext.getContentResolver(),
                    locationProvider, enabled);
            success = true;
        } catch (SecurityException e) {
            MxGaUtil.sendException(mContext, e);
            MxLog.e("could not set location provider: " + locationProvider + " enabled: " + enabled);
            success = false;
        }
        return success;
    }

}
