/*
 * When connectivity returns for the owner while the app is active, resumes queued network work by
 * starting NetworkService, either at once or after a pending back-off delay.
 */
package com.velnenor.mx.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.services.NetworkService;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.SharedPrefHelper;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (!EnableServices.isOwner()) {
            return;
        }

        if (!new ActivePref(context).isActivate()) {
            return;
        }

        if (action == null) {
            return;
        }
        if (action.equals(android.net.ConnectivityManager.CONNECTIVITY_ACTION)) {

            if (EnableServices.hasNetwork(context)) {

                // Holds a delay in ms, with 3000 as the default. Any other value becomes the delay
                // of a one-shot CHECK_QUEUE alarm, which AlarmReceiver turns into a NetworkService
                // start. Example: 12000 runs the queue check 12 s later.
                long backofTime = SharedPrefHelper.readLong(context, "http_retry_time", 3000L);

                // a retry time other than the default means a back-off is pending
                if (backofTime != 3000L) {
                    AlarmReceiver.setNonRepeating(context, backofTime, "com.velnenor.mx.intent.CHECK_QUEUE");

                } else {
                    Intent myIntent = new Intent();
                    myIntent.setClass(context, NetworkService.class);
                    context.startService(myIntent);
                }
            }
        }

    }

}
