package com.velnenor.mx.android.ui;

import android.content.Context;
import android.provider.Settings;

/**
 * Setting for USB debugging (ADB).
 */
public class AdbEnabledSetting extends BooleanSetting {

    /**
     * Constructor.
     * @param context Context
     */
    public AdbEnabledSetting(Context context) {
        // Backed by Settings.Secure.ADB_ENABLED, where 1 means on.
        super(context, Settings.Secure.ADB_ENABLED);
    }
}
