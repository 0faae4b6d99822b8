/*
 * Stops MessageService on any broadcast it receives, but only for the device owner; the intent's
 * action is not checked.
 */
package com.velnenor.mx.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.services.MessageService;
import com.velnenor.mx.android.util.EnableServices;

public class StopMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!EnableServices.isOwner()) {
            return;
        }

        Intent i = new Intent(context, MessageService.class);
        context.stopService(i);

    }

}
