package com.velnenor.mx.android.ui;

import android.content.Context;
import android.provider.Settings;

import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

/**
 * System setting with boolean value of enabled/disabled.
 */
public abstract class BooleanSetting {
    private Context mContext;
    private String mKey;

    /**
     * Constructor.
     * @param context Context
     * @param key Key for setting
     */
    public BooleanSetting(Context context, String key) {
        super();
        mContext = context;
        mKey = key;
    }

    /**
     * Reads if the setting is enabled or disabled.
     * @return true if setting is enabled, false if not or if failing to access setting.
     */
    public boolean isEnabled() {
        // The initial true is always replaced, either by the value read or by false on failure.
        boolean enabled = true;
        try {
            int value = Settings.Secure.getInt(mContext.getContentResolver(), mKey);
            // Only exactly 1 counts as enabled. Any other stored number reads as disabled.
            enabled = value == 1 ? true : false;
        } catch (Settings.SettingNotFoundException e) {
            MxGaUtil.sendException(mContext, e);
            MxLog.e("could not read setting: " + e + " " + mKey);
            enabled = false;
        }
        return enabled;
    }

    /**
     * Sets the setting to enabled or disabled.
     * @param enabled If true then setting is enabled, else setting is set to disabled
     * @return True if it succeeds, false otherwise (see log)
     */
    public boolean setEnabled(boolean enabled) {
        boolean success;
        try {
            // Writes 1 or 0, matching what isEnabled reads as on or off. Without permission to
            // write secure settings, this reports false instead of throwing.
            Settings.Secure.putInt(mContext.getContentResolver(), mKey, enabled ? 1 : 0);
            success = true;
        } catch (SecurityException e) {
            MxGaUtil.sendException(mContext, e);
            MxLog.e("could not read setting: " + e + " " + mKey);
            success = false;
        }
        return success;
    }

}
