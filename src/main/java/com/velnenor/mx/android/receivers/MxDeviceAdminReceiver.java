package com.velnenor.mx.android.receivers;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.R;

/**
 * The device admin component through which the device is locked and wiped.
 */
public class MxDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getString(R.string.device_admin_disable_requested);
    }
}
