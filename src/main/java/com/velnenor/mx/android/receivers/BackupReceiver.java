/*
 * Relays backup requests and results to BackupService for the device owner. A REMOTE_BACKUP
 * request gets a failure report unless the result extras left on the broadcast hold status 1. A
 * LAST_BACKUP request forwards the last initiated, last completed and device times from the result
 * extras, or zeros when any of them is absent. A backup result broadcast is forwarded as is. Every
 * message carries the operation id and BACKUP_TYPE_KEY set to BACKUP_TYPE or LAST_BACKUP_TYPE, so
 * BackupService can tell the two kinds of reply apart.
 */
package com.velnenor.mx.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.mx.android.services.BackupService;
import com.velnenor.mx.android.util.EnableServices;

/**
 * This defines an implementation of BroadcastReceiver that handles the
 * backup request and backup result broadcasts.
 */
public class BackupReceiver extends BroadcastReceiver {

    /**
     * The intent action used to broadcast Backup result.
     */
    public static final String BACKUP_RESULT_ACTION = "com.velnenor.mx.intent.REMOTE_BACKUP";

    /**
     * String extras from BackupResultIntent
     */
    public static final String OPERATION_ID_KEY = "operation_id";

    public static final String BOX_ACCOUNT_EMAIL_KEY = "box_account_email";

    public static final String BACKUP_RESULT_KEY = "remote_backup_result";

    /**
     * Long extras from BackupResultIntent
     */
    public static final String LAST_INITIATED_BACKUP_KEY = "last_initiated_backup";

    public static final String LAST_COMPLETED_BACKUP_KEY = "last_completed_backup";

    public static final String DEVICE_TIME_KEY = "device_current_time";

    /**
     * BACKUP_TYPE_KEY value for replies carrying a backup result.
     */
    public static final int BACKUP_TYPE = 1;

    /**
     * BACKUP_TYPE_KEY value for replies carrying last-backup times.
     */
    public static final int LAST_BACKUP_TYPE = 2;

    /**
     * Extras key for putting type of request in the intent
     */
    public static final String BACKUP_TYPE_KEY = "backup_type";

    /**
     * The intent action to send to BackUp app when it needs to upload data to
     * user's account
     */
    public static final String BACKUP_ACTION = "com.velnenor.backuprestore.intent.REMOTE_BACKUP";

    /**
     * The intent action to send to BackUp app when it needs to get date of last
     * backup
     */
    public static final String LAST_BACKUP_ACTION = "com.velnenor.backuprestore.intent.LAST_BACKUP";

    /**
     * extras for putting in the intent to hold data to send to BackUp app
     */
    public static final String MYXPERIA_ACTION_KEY = "myxperia_action";

    public static final String MYXPERIA_LOGIN_EMAIL_KEY = "login_email";

    public static final String BACKUP_STATUS_KEY = "remote_backup_status";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        if (!EnableServices.isOwner()) {
            return;
        }

        if (intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(BACKUP_ACTION)) {
            handleBackup(context, intent);
        } else if (intent.getAction().equals(LAST_BACKUP_ACTION)) {
            handleLastBackup(context, intent);
        } else if (intent.getAction().equals(BACKUP_RESULT_ACTION)) {
            handleBackupResult(context, intent);
        }
    }

    private void handleBackup(Context context, Intent backupIntent) {
        Bundle b = null;
        boolean sendFail = false;
        // getResultExtras(true) returns the result bundle set by receivers that handled this
        // ordered broadcast earlier, creating an empty one if none was set, so an absent status
        // counts as failure.
        b = getResultExtras(true);
        if (b != null && b.containsKey(BACKUP_STATUS_KEY)) {
            int res = b.getInt(BACKUP_STATUS_KEY);
            // Status 1 is taken as success; any other value, including 0, triggers the failure
            // report.
            if (res != 1) {
                // Backup was not successful, send fail
                sendFail = true;
            }
        } else {
            // the result extras hold no backup status, send fail
            sendFail = true;
        }
        // Without an operation id in the request nothing is sent. On success nothing is sent from
        // this receiver either.
        if (sendFail && backupIntent.hasExtra(OPERATION_ID_KEY)) {
            Intent i = new Intent(context, BackupService.class);

            String opId = backupIntent.getStringExtra(OPERATION_ID_KEY);
            i.putExtra(OPERATION_ID_KEY, opId);

            // Result 1 marks failure, the same value handleBackupResult uses as its default.
            i.putExtra(BACKUP_RESULT_KEY, 1); // Backup RESULT failed

            i.putExtra(BOX_ACCOUNT_EMAIL_KEY, "");

            // we send backup status
            i.putExtra(BACKUP_TYPE_KEY, BACKUP_TYPE);

            context.startService(i);
        }

    }

    private void handleLastBackup(Context context, Intent lastBackupIntent) {
        Bundle b = getResultExtras(true);
        // All four keys must be present; if any is absent, the fallback below replies with zero
        // times.
        if (b != null && b.containsKey(OPERATION_ID_KEY) && b.containsKey(LAST_INITIATED_BACKUP_KEY)
                && b.containsKey(LAST_COMPLETED_BACKUP_KEY) && b.containsKey(DEVICE_TIME_KEY)) {
            Intent i = new Intent(context, BackupService.class);

            // Here the operation id comes from the result bundle, while the fallback takes it from
            // the request intent.
            i.putExtra(OPERATION_ID_KEY, b.getString(OPERATION_ID_KEY));

            long lastInit = b.getLong(LAST_INITIATED_BACKUP_KEY);
            i.putExtra(LAST_INITIATED_BACKUP_KEY, lastInit);

            long lastComplete = b.getLong(LAST_COMPLETED_BACKUP_KEY);
            i.putExtra(LAST_COMPLETED_BACKUP_KEY, lastComplete);

            long deviceTime = b.getLong(DEVICE_TIME_KEY);
            i.putExtra(DEVICE_TIME_KEY, deviceTime);

            // we send backup status
            i.putExtra(BACKUP_TYPE_KEY, LAST_BACKUP_TYPE);

            context.startService(i);
        } else if (lastBackupIntent.hasExtra(OPERATION_ID_KEY)) {
            // send empty bundle
            Intent i = new Intent(context, BackupService.class);

            String opId = lastBackupIntent.getStringExtra(OPERATION_ID_KEY);
            i.putExtra(OPERATION_ID_KEY, opId);

            // Sends zero for each time in place of data that was not returned.
            i.putExtra(LAST_INITIATED_BACKUP_KEY, 0);
            i.putExtra(LAST_COMPLETED_BACKUP_KEY, 0);
            i.putExtra(DEVICE_TIME_KEY, 0);

            // we send backup status
            i.putExtra(BACKUP_TYPE_KEY, LAST_BACKUP_TYPE);

            context.startService(i);
        }
    }

    private void handleBackupResult(Context context, Intent backupResultIntent) {
        Intent i = new Intent(context, BackupService.class);

        String opId = backupResultIntent.getStringExtra(OPERATION_ID_KEY);
        i.putExtra(OPERATION_ID_KEY, opId);

        // An absent result defaults to 1, the failure value, so an incomplete result broadcast is
        // reported as failed. An absent operation id or email is forwarded as null.
        int backupRes = backupResultIntent.getIntExtra(BACKUP_RESULT_KEY, 1);
        i.putExtra(BACKUP_RESULT_KEY, backupRes);

        // send box email
        String boxEmail = backupResultIntent.getStringExtra(BOX_ACCOUNT_EMAIL_KEY);
        i.putExtra(BOX_ACCOUNT_EMAIL_KEY, boxEmail);

        // we send backup status
        i.putExtra(BACKUP_TYPE_KEY, BACKUP_TYPE);

        context.startService(i);
    }

}
