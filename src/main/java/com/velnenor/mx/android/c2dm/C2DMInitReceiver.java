/*
 * Runs MiscTaBinder whenever no warranty time is stored, whatever the active state. The
 * re-register counter incremented here is read and reset by C2DMRegistrationReceiver, which
 * forwards an unchanged id to the registration service once the counter reaches four.
 */
package com.velnenor.mx.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.device.MiscTaBinder;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.util.SharedPrefHelper;

/**
 * Handles the registration init broadcast: starts MiscTaBinder when the warranty time is not
 * known yet, and re-registers for push messages while MX is active (otherwise removes the
 * registration alarm).
 */
public class C2DMInitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // An absent key reads as the default "NA", so a warranty time that was never written and
        // one stored as "NA" both start the service.
        if ("NA".equals(SharedPrefHelper.readString(context, "warranty_time", "NA"))) {
            // start MiscTaBinder will handle it
            Intent miscTa = new Intent(context, MiscTaBinder.class);
            context.startService(miscTa);
        }

        ActivePref active = new ActivePref(context);
        if (active.isActivate()) {
            // The counter is incremented before register() is called, once per active init.
            int count = SharedPrefHelper.readInt(context, "key_reregister_count", 0);
            count++;
            SharedPrefHelper.writeInt(context, "key_reregister_count", count);
            C2DMManager.register(context);
        } else {
            C2DMManager.RemoveRegistrationAlarm(context);
        }

    }
}
