/*
 * Undoes a lock this app applied, once the device is unlocked, for the owner only. When
 * LockActionPref is set, the receiver clears it and shows a set-new-password notification if
 * PinCodePref reports a changed PIN. It then clears that pref, stops MessageService and
 * LockService, and turns ADB back on if AdbEnabledPref recorded it as enabled. Each pref is read
 * before it is cleared.
 */
package com.velnenor.mx.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.R;
import com.velnenor.mx.android.services.LockService;
import com.velnenor.mx.android.services.MessageService;
import com.velnenor.mx.android.ui.AdbEnabledPref;
import com.velnenor.mx.android.ui.AdbEnabledSetting;
import com.velnenor.mx.android.ui.LockActionPref;
import com.velnenor.mx.android.ui.MxNotification;
import com.velnenor.mx.android.ui.PinCodePref;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.MxGaUtil;

/**
 * This receiver stops lock service when device is unlocked.
 */
public class UnlockReceiver extends BroadcastReceiver {

    /**
     * Starts Settings to let user set new password on locked device.
     */
    private static final String ACTION_NEW_PASSWORD = "android.app.action.SET_NEW_PASSWORD";

    /**
     * Notification identifier for new password notification.
     */
    public static final int NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!EnableServices.isOwner()) {
            return;
        }

        LockActionPref laf = new LockActionPref(context);
        if (laf.isSet()) {
            /*
             * If device is locked by MX, allow user to unlock, stop lock
             * service and enable adb
             */
            laf.clear();
            PinCodePref pinCodePref = new PinCodePref(context);
            if (pinCodePref.isPinChanged()) {
                notify(context);
            }
            pinCodePref.clear();
            stopLockService(context);

            /*
             * If device's ADB was enabled when it was locked, re-enable ADB
             */
            AdbEnabledPref adbEnabledPref = new AdbEnabledPref(context);
            boolean adbEnabled = adbEnabledPref.isEnabled();
            // A SecurityException is reported through MxGaUtil and printed. The pref is still
            // cleared afterwards, so ADB is not retried on a later unlock.
            if (adbEnabled) {
                try {
                    new AdbEnabledSetting(context).setEnabled(true);
                } catch (SecurityException e) {
                    MxGaUtil.sendException(context, e);
                    e.printStackTrace();
                }
            }
            adbEnabledPref.clear();
        }

    }

    /**
     * Stops MX lock service
     * 
     * @param context the application context
     */
    private void stopLockService(Context context) {
        // stopService matches by component, so the action set here does not affect which service
        // stops; MessageService is stopped before LockService.
        Intent i = new Intent();
        i.setAction("sony.intent.action.MX_LOCK_SERVICE");
        i.setClass(context, LockService.class);

        Intent msgReceiverIntent = new Intent();
        msgReceiverIntent.setClass(context, MessageService.class);

        context.stopService(msgReceiverIntent);

        context.stopService(i);
    }

    /**
     * Show a notification on the Home screen for changing our password.
     * 
     * @param context the application context
     */
    private void notify(Context context) {

        // The notification opens the system screen for setting a new device password, under id 2.
        Intent i = new Intent(ACTION_NEW_PASSWORD);
        new MxNotification(context, R.string.status_notification_title,
                R.string.unlock_notification_text, i, true)
                .showNotification(NOTIFICATION_ID);

    }
}
