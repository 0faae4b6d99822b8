package com.velnenor.mx.android.ui;

import android.content.Context;

/**
 * A setting object that controls the state of USB mass storage. This class
 * can also be used to get the status of USB mass storage.
 */
public class UsbMassStorageEnabledSetting extends BooleanSetting {

    /**
     * @param context the context to be stored
     */
    public UsbMassStorageEnabledSetting(Context context) {
        // The name usb_mass_storage_enabled identifies this setting to BooleanSetting.
        super(context, "usb_mass_storage_enabled");
    }

}
