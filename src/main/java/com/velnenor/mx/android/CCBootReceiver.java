package com.velnenor.mx.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.c2dm.C2DMManager;
import com.velnenor.mx.android.receivers.AlarmReceiver;
import com.velnenor.mx.android.services.LockService;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.ui.LockActionPref;
import com.velnenor.mx.android.ui.LockControl;
import com.velnenor.mx.android.util.EnableServices;

/**
 * Runs the activation path on unactivated devices. On activated devices it checks in and reapplies
 * any stored lock.
 */
public class CCBootReceiver extends BroadcastReceiver {
    Context mContext;
    Intent mIntent;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept in fields so the anonymous Runnable can reach them.
        mContext = context;
        mIntent = intent;
        // Preference reads and service starts run on a new thread, so onReceive returns without
        // waiting for them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ActivePref activePref = new ActivePref(mContext);
                if (!activePref.isActivate()) {

                    // not activated, register services and start the activation alarm
                    EnableServices.register(mContext, true);

                    // The explicit class restricts delivery to AlarmReceiver in this package.
                    Intent startIntent = new Intent(
                            "sony.intent.action.START_ACTIVATION_ALARM");
                    startIntent.setClass(mContext, AlarmReceiver.class);
                    mContext.sendBroadcast(startIntent);

                } else { // activated

                    C2DMManager.checkIn(mContext);
                    // start the lock service and reapply locktype if any
                    LockActionPref laf = new LockActionPref(mContext);
                    // The lock service is started only when a lock action is stored.
                    if (laf != null && laf.isSet()) {
                        Intent iLock = new Intent();
                        iLock.setAction("sony.intent.action.MX_LOCK_SERVICE");
                        iLock.setClass(mContext, LockService.class);
                        mContext.startService(iLock);
                        LockControl.notifyMessageService(mContext, laf);
                    }

                }
            }
        }).start();
    }
}
