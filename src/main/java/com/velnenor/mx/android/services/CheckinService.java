package com.velnenor.mx.android.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.R;
import com.velnenor.mx.android.c2dm.C2DMManager;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.receivers.AlarmReceiver;
import com.velnenor.mx.android.receivers.BackupReceiver;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.ui.AdbEnabledPref;
import com.velnenor.mx.android.ui.AdbEnabledSetting;
import com.velnenor.mx.android.ui.AlertActivity;
import com.velnenor.mx.android.ui.LockControl;
import com.velnenor.mx.android.ui.MxNotification;
import com.velnenor.mx.android.ui.MxResourceException;
import com.velnenor.mx.android.ui.UsbMassStorageEnabledSetting;
import com.velnenor.mx.android.ui.WifiEnabledSetting;
import com.velnenor.mx.android.ui.WipeControl;
import com.velnenor.mx.android.util.DataHelper;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.android.util.SharedPrefHelper;
import com.velnenor.mx.common.model.Action;
import com.velnenor.mx.common.model.AlertAction;
import com.velnenor.mx.common.model.BackupAction;
import com.velnenor.mx.common.model.FindAction;
import com.velnenor.mx.common.model.LastBackupAction;
import com.velnenor.mx.common.model.LockAction;
import com.velnenor.mx.common.model.StatusAction;
import com.velnenor.mx.common.model.UpdateAction;
import com.velnenor.mx.common.model.WipeAction;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service that executes actions received from the backend
 */
public class CheckinService extends IntentService {

    /**
     * Pattern specifies what is allowed to set a pin.
     * It must consist of 4 or more decimal digits.
     */
    private static final Pattern PIN_PATTERN = Pattern.compile("\\d{4,}");

    /**
     * Preference key under which the minimum APK version from an update action is stored.
     */
    public static final String MINIMUM_APK_VERSION = "minApkVersion";

    /**
     * Preference key under which the current APK URL from an update action is stored.
     */
    public static final String CURRENT_APK_URL = "currentApkUrl";

    /**
     * The ID for the notification.
     */
    public static final int UPDATE_NOTIFICATION_ID = 102;

    private PowerManager.WakeLock mPMwakelock;

    /**
     * Default constructor
     */
    public CheckinService() {
        this(CheckinService.class.getName());
    }

    public CheckinService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPMwakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,"com.velnenor.mx.android.checkinservice");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Held for all handling of this intent. The outer finally releases it even if an
            // uncaught exception propagates.
            mPMwakelock.acquire();
            try {
                Serializable serializableExtra = intent.getSerializableExtra("ACTION");
                // Only Action instances are handled. A null or foreign extra is ignored without a
                // report.
                if (serializableExtra instanceof Action) {
                    Action action = (Action) serializableExtra;
                    // While the client is inactive, for example after an update below the minimum
                    // version, every action is dropped unreported.
                    if (new ActivePref(this).isActivate()) {
                        // Each branch switches to the owner user and attaches extra data before
                        // casting. The cast relies on each type value arriving as its matching
                        // Action subclass.
                        switch (action.getType()) {
                            case lock:
                                switchToOwnermode();

                                DataHelper.setExtraData(action, this);

                                LockAction lockAction = (LockAction) action;
                                doLock(lockAction);
                                // Lock, alert and status are queued for the server here. Wipe is
                                // queued inside doWipe. Find, backup and lastbackup are not queued
                                // by this method.
                                updateMxContent(lockAction);
                                break;
                            case alert:
                                switchToOwnermode();

                                DataHelper.setExtraData(action, this);

                                AlertAction alertAction = (AlertAction) action;
                                doAlert(alertAction);
                                updateMxContent(alertAction);
                                break;
                            case find:
                                switchToOwnermode();

                                DataHelper.setExtraData(action, this);

                                FindAction findAction = (FindAction) action;
                                doFind(findAction);
                                break;
                            case wipe:
                                switchToOwnermode();

                                DataHelper.setExtraData(action, this);

                                WipeAction wipeAction = (WipeAction) action;
                                doWipe(wipeAction);
                                break;
                            case status:
                                switchToOwnermode();

                                DataHelper.setExtraData(action, this);

                                StatusAction statusAction = (StatusAction) action;
                                doStatus(statusAction);
                                updateMxContent(statusAction);
                                break;
                            case backup:
                                switchToOwnermode();

                                DataHelper.setExtraData(action, this);

                                BackupAction backupAction = (BackupAction) action;
                                doRemoteBackup(backupAction);
                                break;
                            case lastbackup:
                                switchToOwnermode();

                                DataHelper.setExtraData(action, this);

                                LastBackupAction lastBackupAction = (LastBackupAction) action;
                                doLastBackupStatus(lastBackupAction);
                                break;
                            case update:
                                switchToOwnermode();

                                DataHelper.setExtraData(action, this);

                                // Update actions are acted on only in the NOTIFIED state. Any
                                // other state is ignored.
                                if (action.getState() == Action.State.NOTIFIED) {
                                    UpdateAction updateAction = (UpdateAction) action;
                                    doUpdateNotification(updateAction);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (MxResourceException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("error handling checkin: " + e);
            } catch (SecurityException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("error handling checkin: " + e);
            }
        } finally {
            mPMwakelock.release();
        }
    }

    private void switchToOwnermode() {
        // A non-owner user triggers a switch to user 0, the owner. Any reflection failure is
        // logged and handling continues in the current user.
        if (!isUserAdmin()) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            try {
                // switchUser is reached by reflection, so a missing or inaccessible method
                // surfaces as one of the exceptions below.
                am.getClass().getMethod("switchUser", int.class).invoke(am, 0);
            } catch (IllegalArgumentException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("IllegalArgumentException: " + e);
            } catch (IllegalAccessException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("IllegalAccessException: " + e);
            } catch (InvocationTargetException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("InvocationTargetException target detail: " + e.getTargetException());
            } catch (NoSuchMethodException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("NoSuchMethodException: " + e);
            }
        }

    }

    @SuppressLint("NewApi")
    private boolean isUserAdmin() {
        boolean isAdmin = false;
        long userSerialNumber;
        UserHandle uh = android.os.Process.myUserHandle();

        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        // Without a UserManager the user counts as not the owner, so a switch is attempted.
        if (um != null) {
            userSerialNumber = um.getSerialNumberForUser(uh);

            // only the owner account has serial number 0
            if ((0 == userSerialNumber)) {
                isAdmin = true;
            }
        }

        return isAdmin;
    }

    /**
     * Inserts a new action in the dataprovider
     * 
     * @param action The action object witch will be converted to json string
     */
    private void updateMxContent(Action action) {
        // The action is queued as a "put" request. NetworkService is then started with CHECKIN to
        // send everything queued.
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

    /**
     * Collects battery and network status into the action.
     * @param action
     * @return true
     */
    private boolean doStatus(StatusAction action) {
        // get battery info
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver returns the sticky battery intent without registering anything.
        Intent batteryIntent = registerReceiver(null, batteryFilter);
        if (batteryIntent != null) {
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // -1 marks a missing extra. In that case the battery field is left unset.
            if (level != -1) {
                action.setBatteryLevel(level);
            }
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            if (status != -1) {
                action.setBatteryStatus(status);
            }
        }

        // Get network type
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, and the network type is then left unset.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null) {
            action.setNetworkType(ni.getType());
        }

        action.setState(Action.State.COMPLETE);

        return true;
    }

    /**
     * Perform wipe action. Reports completion to the server and schedules the wipe to start
     * two minutes later.
     * 
     * @param action WipeAction sent by the server
     * @return true if the wipe was scheduled
     */
    private boolean doWipe(WipeAction action) {
        WipeControl wc = new WipeControl(this);
        if (!wc.isWipeable()) {
            // not wipeable, report back
            action.setState(Action.State.FAILED);
            action.setFailedreason("wipe requested, but not wipeable (device admin enabled?)");
            updateMxContent(action);
            return false;
        }

        // Set the flag indicating that wipe is in progress
        SharedPrefHelper.writeboolean(getApplicationContext(),
                WipeControl.WIPE_IN_PROGRESS, true);

        // Send Complete state to the server before execute the action
        action.setState(Action.State.COMPLETE);
        updateMxContent(action);

        // 120000 ms is two minutes. The alarm starts the wipe later, so the COMPLETE state queued
        // above can be sent first.
        AlarmReceiver.setNonRepeating(getApplicationContext(), 120000L,
                "com.velnenor.mx.android.alarm.START_WIPE");

        return true;
    }

    /**
     * Perform find action. Enables wifi and starts the FindService.
     * 
     * @param action FindAction sent by the server
     * @return true
     */
    private boolean doFind(FindAction action) {
        // enable wifi
        try {
            // A failure to enable Wi-Fi is logged, and the find still proceeds.
            WifiEnabledSetting wifiSetting = new WifiEnabledSetting(this);
            wifiSetting.setEnabled(true);
        } catch (SecurityException e) {
            MxGaUtil.sendException(this, e);
            e.printStackTrace();
        }

        // start FindService
        if (C2DMManager.checkPlayServices(this)) {
            Intent findIntent = new Intent(this, FindService.class);
            findIntent.putExtra("ACTION", action);
            startService(findIntent);
        }
        return true;
    }

    /**
     * Perform a lock action. Tries to disable adb and UMS, validates the pin and locks the device.
     * If locking fails, the action will be set to FAILED and failedreason will contain the error.
     * 
     * @param lockAction LockAction sent by the server
     * @return true if locking was attempted
     */
    private boolean doLock(LockAction lockAction) throws MxResourceException, SecurityException {
        boolean lockAttempted = false;
        StringBuilder sError = new StringBuilder();

        AdbEnabledSetting adbEnabledSetting = new AdbEnabledSetting(this);
        // The adb state is saved to AdbEnabledPref before it is disabled, so the pref holds the
        // user's setting, not the disabled one.
        boolean adbEnabled = adbEnabledSetting.isEnabled();
        AdbEnabledPref adbEnabledPref = new AdbEnabledPref(this);
        adbEnabledPref.setEnabled(adbEnabled);

        // disable adb and UMS to improve security
        try {
            if (!adbEnabledSetting.setEnabled(false)) {
                sError.append(" - ");
                sError.append("Couldn't disable adb");
            }
        } catch (SecurityException e) {
            MxGaUtil.sendException(this, e);
            e.printStackTrace();
            sError.append(" - ");
            sError.append(e);
        }

        // Assume failure until the lock succeeds
        lockAction.setState(Action.State.FAILED);

        try {
            UsbMassStorageEnabledSetting umsEnabledSetting = new UsbMassStorageEnabledSetting(this);
            umsEnabledSetting.setEnabled(false);
        } catch (SecurityException e) {
            MxGaUtil.sendException(this, e);
            e.printStackTrace();
            sError.append(" - ");
            sError.append(e);
        }

        LockControl lc = new LockControl(this);

        if (!lc.isLockable()) {
            // not lockable, report back
            sError.append(" - ");
            sError.append("Lock requested, but not lockable");

            lockAction.setFailedreason(sError.toString());
        } else {
            String pin = lockAction.getPin();
            // A null pin is matched as "", which fails. The pattern needs four or more digits:
            // "123" fails and "0000" passes.
            Matcher m = PIN_PATTERN.matcher(pin == null ? "" : pin);

            if (!m.matches()) {
                sError.append(" - ");
                sError.append("Lock requested, but not lockable");

                lockAction.setFailedreason(sError.toString());
            } else {
                if (pin == null || pin.length() == 0) {
                    sError.append(" - ");
                    sError.append("Lock requested, but not lockable");

                    lockAction.setFailedreason(sError.toString());
                } else {
                    // The failed reason is set in both outcomes. On COMPLETE it still carries any
                    // adb or USB mass storage errors collected above.
                    if (lc.lock(lockAction)) {
                        lockAction.setState(Action.State.COMPLETE);
                    } else {
                        sError.append("password policy");
                        lockAction.setState(Action.State.FAILED);
                    }

                    lockAction.setFailedreason(sError.toString());

                    // start the lock service
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction("sony.intent.action.MX_LOCK_SERVICE");
                    notificationIntent.setClass(this, LockService.class);
                    startService(notificationIntent);
                    lockAttempted = true;
                }
            }
        }

        return lockAttempted;
    }

    /**
     * Show the alert activity.
     * @param alertAction
     * @return true
     */
    private boolean doAlert(AlertAction alertAction) {
        Intent alert = new Intent(this, AlertActivity.class);
        // MUST-HAVE because this intent is not started from user action
        alert.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // Show alert
        startActivity(alert);

        // Report success
        alertAction.setState(Action.State.COMPLETE);

        return true;
    }

    /**
     * Start local backup application to perform a remote backup
     * The backup process itself is done locally
     * 
     * @param backupAction BackupAction sent by the server
     * @return true
     */
    private boolean doRemoteBackup(BackupAction backupAction) {
        Intent intent = new Intent("com.velnenor.backuprestore.intent.REMOTE_BACKUP");
        intent.putExtra("operation_id", backupAction.getOperationId());
        intent.putExtra("myxperia_action", "com.velnenor.mx.intent.REMOTE_BACKUP");
        intent.putExtra("login_email", backupAction.getLoginEmail());
        // BackupReceiver runs as the final receiver of the ordered broadcast, after every other
        // receiver, starting from result code -1.
        sendOrderedBroadcast(intent, null, new BackupReceiver(), null, -1, null, null);

        // Send complete state to the server without waiting for this result
        backupAction.setState(Action.State.COMPLETE);
        return true;
    }
    
    /**
     * Start local backup application to get last backup information
     * 
     * @param lastBackupAction LastBackupAction sent by the server
     * @return true
     */
    private boolean doLastBackupStatus(LastBackupAction lastBackupAction) {
        Intent intent = new Intent("com.velnenor.backuprestore.intent.LAST_BACKUP");
        intent.putExtra("operation_id", lastBackupAction.getOperationId());
        intent.putExtra("login_email", lastBackupAction.getLoginEmail());
        sendOrderedBroadcast(intent, null, new BackupReceiver(), null, -1, null, null);

        // Send complete state to the server without waiting for this result
        lastBackupAction.setState(Action.State.COMPLETE);
        return true;
    }

    /**
     * Store update info to preference storage
     *
     * If installed version is lower than current device should get update notification
     * If installed version is lower than min device must install update
     *
     * @param action UpdateAction sent by the server
     * @return true
     */
    private boolean doUpdateNotification(UpdateAction action) {
        int apkVer = CCApplication.getAppVersionCode();

        // create open browser intent in case notification is clicked
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.getCurrentUrl()));

        // The installed version is checked against the minimum first, then the current one. For
        // example, with min 6 and current 8: installed 5 gets a mandatory notice and the client is
        // deactivated, installed 7 gets an availability notice, and installed 8 gets none. Both
        // notices share one ID, so the newer one replaces the older.
        if (apkVer < action.getMinVersion()) {// device don't fulfill minimum apk version
            MxNotification mn = new MxNotification(this, R.string.update_notification_title,
                    R.string.update_notification_text, intent, true);
            mn.showNotification(UPDATE_NOTIFICATION_ID);

            // set inactive in the client
            ActivePref activePref = new ActivePref(this);
            activePref.setActive(false);
        } else if (apkVer < action.getCurrentVersion()) {// device don't have latest version
            MxNotification mn = new MxNotification(this, R.string.update_notification_avail_title,
                    R.string.update_notification_avail_text, intent, true);
            mn.showNotification(UPDATE_NOTIFICATION_ID);
        }
        // store information about minimal apk version
        SharedPrefHelper.writeInt(this, MINIMUM_APK_VERSION, action.getMinVersion());

        // store url of the current version
        SharedPrefHelper.writeString(this, CURRENT_APK_URL, action.getCurrentUrl());

        // Send complete state to the server
        action.setState(Action.State.COMPLETE);
        return true;
    }
}
