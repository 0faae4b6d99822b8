/*
 * For the device owner, calls C2DMRegistrationService.registerMx with false when the app is
 * active. The debug log line is written before the owner check whenever the test flag is set.
 */
package com.velnenor.mx.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.c2dm.C2DMRegistrationService;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.MxLog;

/**
 * ShutdownReceiver clears the registration id from MXServer if the app was enabled
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (MxLog.getTestFlag())
            MxLog.d("Shutdown intent is appread");

        if (!EnableServices.isOwner()) {
            return;
        }

        if (new ActivePref(context).isActivate()) {
            C2DMRegistrationService.registerMx(context, false);
        }
    }
}
