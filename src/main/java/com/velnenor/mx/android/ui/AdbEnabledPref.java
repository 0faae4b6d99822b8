package com.velnenor.mx.android.ui;

import android.content.Context;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.Pref;
import com.velnenor.mx.android.util.MxGaUtil;

/**
 * Stored ADB-enabled flag under "adbEnabled". An unset value reads as false.
 */
public class AdbEnabledPref extends Pref {

    public AdbEnabledPref(Context context) {
        super(context, "adbEnabled");
    }

    public boolean isEnabled() {
        boolean enabled = true;
        try {
            enabled = mPrefs.getBoolean(mKey, false);
        } catch (ClassCastException cce) {
            // this can happen if we previously stored the status
            // as an integer value, we must still support this
            // case after an upgrade
            MxGaUtil.sendException(CCApplication.getApplication(), cce);
            // convert to boolean
            enabled = mPrefs.getInt(mKey, -1) == 1 ? true : false;
            // Rewrites the old integer value as a boolean, so later reads skip the conversion.
            setEnabled(enabled);
        }
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        mPrefs.edit().putBoolean(mKey, enabled).commit();
    }

    @Override
    public String toString() {
        return Boolean.toString(isEnabled());
    }
}
