package com.velnenor.mx.android.ui;

import android.content.Context;

/**
 * A setting object that controls the state of Wi-Fi. This class
 * can also be used to get the status of Wi-Fi.
 */
public class WifiEnabledSetting extends BooleanSetting {

    /**
     * @param context the context to be stored
     */
    public WifiEnabledSetting(Context context) {
        // The name wifi_on identifies this setting to BooleanSetting.
        super(context, "wifi_on");
    }

}
