/*
 * Receives backup results from the local backup app as start intents, queues them on a background
 * HandlerThread, and turns each one into a BackupAction or LastBackupAction marked COMPLETE. Each
 * action is stored as a JSON put row in the action content provider, and NetworkService is then
 * started with the checkin action to send it. A partial wake lock is acquired in onCreate and
 * released only in onDestroy, so it covers every start handled during one service lifetime. Each
 * queued message carries its start id, which the handler passes to stopSelf after processing.
 */
package com.velnenor.mx.android.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.receivers.BackupReceiver;
import com.velnenor.mx.android.util.DateFormatHelper;
import com.velnenor.mx.common.model.Action;
import com.velnenor.mx.common.model.BackupAction;
import com.velnenor.mx.common.model.LastBackupAction;

/**
 * Service that processes responses coming from local backup app
 */
public class BackupService extends Service {

    /**
     * Handler message for remote backup
     */
    private static final int HANDLE_SEND_BACKUP_RESULT = 0x00010002;

    /**
     * Handler message for last backup
     */
    private static final int HANDLE_SEND_LAST_BACKUP_RESULT = 0x00010003;

    /**
     * Handler for backup tags
     */
    private Handler mHandler;

    /**
     * Handler thread for backup tags
     */
    private HandlerThread mHandlerThread;

    /**
     * Partial wake lock acquired once per service instance and matched by the release in
     * onDestroy.
     */
    private PowerManager.WakeLock mPMwakelock;

    @Override
    public void onCreate() {
        mPMwakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "com.velnenor.mx.android.backupservice");
        mPMwakelock.acquire();
        initBackgroundThread();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only through startService.
        return null;
    }

    private void initBackgroundThread() {
        // Messages are handled one at a time on this thread, off the main thread, so provider
        // inserts do not block onStartCommand.
        mHandlerThread = new HandlerThread("BackupService", Process.THREAD_PRIORITY_LESS_FAVORABLE);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case HANDLE_SEND_BACKUP_RESULT:
                        // The start intent itself travels in msg.obj; an intent missing any of the
                        // three extras is dropped, yet stopSelf below still runs for its start id.
                        Intent actionIntent = (Intent) msg.obj;
                        if (actionIntent.hasExtra("operation_id")
                                && actionIntent.hasExtra("remote_backup_result")
                                && actionIntent.hasExtra("box_account_email")) {
                            sendBackupAction(actionIntent);
                        }
                        break;

                    case HANDLE_SEND_LAST_BACKUP_RESULT:
                        actionIntent = (Intent) msg.obj;
                        if (actionIntent.hasExtra("operation_id")
                                && actionIntent.hasExtra("last_initiated_backup")
                                && actionIntent.hasExtra("last_completed_backup")
                                && actionIntent.hasExtra("device_current_time")) {
                            sendLastBackupAction(actionIntent);
                        }
                        break;

                    default:
                        break;
                }
                // The start id stops the service only once the latest start is handled, so results
                // still queued are sent before onDestroy quits the looper.
                stopSelf(msg.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, a missing backup_type or an unknown one stops the service unless a later
        // start is pending, which releases the wake lock in onDestroy.
        if (intent == null) {
            stopSelf(startId);
        } else if (!intent.hasExtra("backup_type")) {
            stopSelf(startId);
        } else {
            // Only type 1 (remote backup result) and type 2 (last backup info) are queued.
            if (intent.getIntExtra("backup_type", 0) == BackupReceiver.BACKUP_TYPE) {
                Message msg = mHandler.obtainMessage();
                msg.obj = intent;
                msg.what = HANDLE_SEND_BACKUP_RESULT;
                msg.arg1 = startId;
                mHandler.sendMessage(msg);
            } else if(intent.getIntExtra("backup_type", 0) == BackupReceiver.LAST_BACKUP_TYPE) {
                Message msg = mHandler.obtainMessage();
                msg.obj = intent;
                msg.what = HANDLE_SEND_LAST_BACKUP_RESULT;
                msg.arg1 = startId;
                mHandler.sendMessage(msg);
            } else {
                stopSelf(startId);
            }
        }
        // Not sticky: after the process is killed, the system does not recreate the service just
        // to deliver a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Sends result of Remote Backup operation back to server
     * 
     * @param result
     */
    private void sendBackupAction(Intent result) {
        String operationId = result.getStringExtra("operation_id");
        // The handler has already checked that the extra exists, so the default 1 is used only if
        // the value cannot be read as an int.
        int status = result.getIntExtra("remote_backup_result", 1);
        String boxAccountEmail = result.getStringExtra("box_account_email");

        BackupAction backup = new BackupAction();
        backup.setOperationId(operationId);
        backup.setState(Action.State.COMPLETE);
        backup.setStatus(status);
        backup.setBoxAccountEmail(boxAccountEmail);
        updateMxContent(backup);
    }

    /**
     * Sends result of Last Backup operation back to server
     * 
     * @param result
     */
    private void sendLastBackupAction(Intent result) {
        String operationId = result.getStringExtra("operation_id");
        // Missing or non-positive times leave the matching field unset below.
        long remLastInitBackup = result.getLongExtra("last_initiated_backup", 0);
        long remLastCompletedBackup = result.getLongExtra("last_completed_backup", 0);
        long remDeviceTime = result.getLongExtra("device_current_time", 0);

        LastBackupAction lastBackup = new LastBackupAction();
        lastBackup.setOperationId(operationId);
        // For example, last_initiated_backup 0 and last_completed_backup 1500 set only the
        // completed time, formatted by DateFormatHelper.
        if (remLastInitBackup > 0) {
            lastBackup.setLastInitiatedBackupTime(DateFormatHelper
                    .convertToDateFormat(remLastInitBackup));
        }
        if (remLastCompletedBackup > 0) {
            lastBackup.setLastCompletedBackupTime(DateFormatHelper
                    .convertToDateFormat(remLastCompletedBackup));
        }
        if (remDeviceTime > 0) {
            lastBackup.setDeviceTime(DateFormatHelper.convertToDateFormat(remDeviceTime));
        }
        lastBackup.setState(Action.State.COMPLETE);

        updateMxContent(lastBackup);
    }

    /**
     * Update content provider with new action
     * 
     * @param action Action to add to provider
     */
    private void updateMxContent(Action action) {
        // The action is written as a pending put row before NetworkService is started, the same
        // way CheckinService reports its actions.
        ContentValues contentValues = new ContentValues();
        contentValues.put("jsonaction", action.toJson());
        contentValues.put("reqtype", "put");

        getContentResolver().insert(MxActionProvider.CONTENT_URI,
                contentValues);

        // send intent to service that sends all data to the backend.
        Intent checkinIntent = new Intent();
        checkinIntent.setAction("com.velnenor.mx.intent.CHECKIN");
        checkinIntent.setClass(this, NetworkService.class);
        startService(checkinIntent);
    }

    @Override
    public void onDestroy() {
        try {
            if (mHandlerThread != null) {
                // Quitting the looper ends the background thread and drops any messages still in
                // its queue.
                Looper looper = mHandlerThread.getLooper();
                if (looper != null) {
                    looper.quit();
                }
                mHandlerThread = null;
            }
        } finally {
            // The finally block releases the lock even if quitting throws; isHeld avoids releasing
            // a lock that is no longer held, which would throw.
            if (mPMwakelock.isHeld()) {
                mPMwakelock.release();
            }
        }
    }
}
