package com.velnenor.mx.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts the C2DM init intent.
 */
public class CCInitReceiver extends BroadcastReceiver {
    /**
     * Forwards every received broadcast as the C2DM INIT action and ignores the incoming intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // No extras or target class, so every receiver registered for this action gets it.
        Intent i = new Intent("com.velnenor.cc.android.c2dm.intent.INIT");
        context.sendBroadcast(i);
    }
}
