/*
 * Runs each remote action end to end against an MxServer: send wraps an Action in an Intent for
 * CheckinService, Device runs it and every service it starts, and each test then checks the
 * Robolectric shadows and the reports the server received. setUp points the application at the
 * server's URL, turns protection on and makes MxDeviceAdminReceiver an active device admin, so
 * every test starts from a device that can be locked and wiped. tearDown stops the server.
 * report() demands exactly one report, so tests that send several actions read the server's list
 * by index instead.
 */
package com.velnenor.mx.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.provider.Settings;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.receivers.AlarmReceiver;
import com.velnenor.mx.android.receivers.BackupReceiver;
import com.velnenor.mx.android.receivers.MxDeviceAdminReceiver;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.ui.AlertActivity;
import com.velnenor.mx.android.ui.LockActionPref;
import com.velnenor.mx.android.ui.PinCodePref;
import com.velnenor.mx.android.util.SharedPrefHelper;
import com.velnenor.mx.common.model.Action;
import com.velnenor.mx.common.model.AlertAction;
import com.velnenor.mx.common.model.BackupAction;
import com.velnenor.mx.common.model.LastBackupAction;
import com.velnenor.mx.common.model.LockAction;
import com.velnenor.mx.common.model.StatusAction;
import com.velnenor.mx.common.model.UpdateAction;
import com.velnenor.mx.common.model.WipeAction;
import com.velnenor.mx.stub.MxServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {

    private MxServer mServer;
    private Context mApp;
    /**
     * Kept so tests can drop or restore admin rights and change the password quality between
     * sends.
     */
    private DevicePolicyManager mDpm;
    private ComponentName mAdmin;

    @Before
    public void setUp() throws Exception {
        mServer = MxServer.start();
        mApp = Device.app();
        CCApplication.getApplication().setUrl(mServer.url());
        new ActivePref(mApp).setActive(true);
        mDpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdmin = new ComponentName(mApp, MxDeviceAdminReceiver.class);
        // Lock and wipe need this admin; the tests that remove it expect FAILED reports.
        shadowOf(mDpm).setActiveAdmin(mAdmin);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void lockWithAPinLocksAndReports() throws Exception {
        // ADB is switched on first so the later check for 0 proves that the lock turned it off.
        Settings.Secure.putInt(mApp.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        // ran holds the intents of every service the lock started; started() searches them for
        // MessageService and LockService.
        List<Intent> ran = send(lock("1234", "62345678"));
        assertEquals("1234", shadowOf(mDpm).getLastSetPassword());
        // The callback number is stored through LockActionPref; the failing lock cases assert that
        // this pref stays null.
        assertEquals("62345678", new LockActionPref(mApp).get().getCallbackNumber());
        assertTrue(started(ran, MessageService.class));
        assertTrue(started(ran, LockService.class));
        assertTrue(((AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE))
                .isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(), Settings.Secure.ADB_ENABLED));
        assertEquals("COMPLETE", report().getString("state"));
    }

    /** Plays a platform that refuses every new PIN. */
    @Implements(DevicePolicyManager.class)
    public static class ShadowRefusingPolicy extends ShadowDevicePolicyManager {
        /**
         * Returning false makes every resetPassword call fail, so the last case of
         * lockFailsWithItsReason reaches the branch where the platform refuses the PIN.
         */
        @Implementation
        @Override
        protected boolean resetPassword(String password, int flags) {
            return false;
        }
    }

    /**
     * Four failures in a row, each adding one report. They are read by index 0 to 3 because
     * report() fails once more than one exists.
     */
    @Test
    @Config(shadows = ShadowRefusingPolicy.class)
    public void lockFailsWithItsReason() throws Exception {
        // A three-digit PIN is rejected with a reason saying the device is not lockable, and no
        // lock state is saved.
        send(lock("123", null));
        JSONObject shortPin = report();
        assertEquals("FAILED", shortPin.getString("state"));
        assertTrue(shortPin.getString("failedReason").contains("Lock requested, but not lockable"));
        assertNull(new LockActionPref(mApp).get());

        // ALPHANUMERIC quality makes the numeric PIN break the policy, so no password ever reaches
        // the DevicePolicyManager.
        mDpm.setPasswordQuality(mAdmin, DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        send(lock("1234", null));
        JSONObject policy = mServer.reports(DeviceIdPref.getStoredDeviceId(mApp)).get(1);
        assertEquals("FAILED", policy.getString("state"));
        assertTrue(policy.getString("failedReason").contains("password policy"));
        assertNull(shadowOf(mDpm).getLastSetPassword());

        // Without the admin the same valid PIN must fail.
        mDpm.removeActiveAdmin(mAdmin);
        send(lock("1234", null));
        JSONObject noAdmin = mServer.reports(DeviceIdPref.getStoredDeviceId(mApp)).get(2);
        assertEquals("FAILED", noAdmin.getString("state"));

        // Restoring the admin and clearing the quality lets the request reach resetPassword, which
        // the shadow refuses; PinCodePref must then record no change.
        shadowOf(mDpm).setActiveAdmin(mAdmin);
        mDpm.setPasswordQuality(mAdmin, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        send(lock("1234", null));
        JSONObject refused = mServer.reports(DeviceIdPref.getStoredDeviceId(mApp)).get(3);
        assertEquals("FAILED", refused.getString("state"));
        assertFalse(new PinCodePref(mApp).isPinChanged());
    }

    @Test
    public void alertOpensTheAlertScreenAndReports() throws Exception {
        send(new AlertAction());
        Intent alert = shadowOf(CCApplication.getApplication()).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        // An activity started from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag must be set on the alert intent.
        assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("COMPLETE", report().getString("state"));
    }

    @Test
    public void wipeReportsFirstThenWipesFromTheAlarm() throws Exception {
        send(new WipeAction());
        assertEquals("COMPLETE", report().getString("state"));
        // NetworkService also starts the pending wipe once the report is sent.
        long wipes = shadowOf(mDpm).getWipeCalledTimes();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) mApp
                .getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        Intent wipe = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.ALARM_WIPE, wipe.getAction());
        // The wipe alarm lies about 120000 ms (two minutes) ahead, with 2000 ms of slack for the
        // test's own run time.
        assertEquals(120000L, alarm.triggerAtTime - System.currentTimeMillis(), 2000L);
        // Delivering the saved intent by hand plays the alarm firing; exactly one more wipe must
        // follow.
        new AlarmReceiver().onReceive(mApp, wipe);
        assertEquals(wipes + 1, shadowOf(mDpm).getWipeCalledTimes());
    }

    @Test
    public void wipeWithoutTheAdminReportsFailedAndWipesNothing() throws Exception {
        mDpm.removeActiveAdmin(mAdmin);
        send(new WipeAction());
        JSONObject failed = report();
        assertEquals("FAILED", failed.getString("state"));
        assertTrue(failed.getString("failedReason").contains("not wipeable"));
        // A failed wipe must not schedule the wipe alarm.
        assertNull(shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm());
        // A later action's report runs NetworkService, which starts a wipe under way.
        send(new StatusAction());
        // The status report is second, index 1, after the failed wipe report.
        assertEquals("COMPLETE", mServer.reports(DeviceIdPref.getStoredDeviceId(mApp)).get(1)
                .getString("state"));
        // Zero wipes shows that the failed wipe left nothing pending for NetworkService to start.
        assertEquals(0, shadowOf(mDpm).getWipeCalledTimes());
    }

    @Test
    public void statusReportsBatteryAndNetwork() throws Exception {
        // The sticky battery broadcast gives level 42 on scale 100 and a charging status; the
        // report carries the raw level 42 and the status constant.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        send(new StatusAction());
        JSONObject status = report();
        assertEquals("COMPLETE", status.getString("state"));
        assertEquals(42, status.getInt("batteryLevel"));
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, status.getInt("batteryStatus"));
        assertTrue(status.has("networkType"));
    }

    @Test
    public void backupResultsComeBackThroughBackupService() throws Exception {
        // The backup app answers the ordered broadcast, and later broadcasts its result.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle result = new Bundle();
                // A reply with status 1 holds the report back, as the empty list after send shows.
                // In backupWithoutAnAnswerIsReportedFailed there is no reply, and a report with
                // status 1 is sent at once.
                result.putInt(BackupReceiver.BACKUP_STATUS_KEY, 1);
                setResultExtras(result);
            }
        }, new IntentFilter(BackupReceiver.BACKUP_ACTION));
        BackupAction backup = new BackupAction();
        backup.setOperationId("11");
        send(backup);
        assertTrue(mServer.reports(DeviceIdPref.getStoredDeviceId(mApp)).isEmpty());

        // The result broadcast carries the same operation id, 11. runServices then runs what it
        // started, and the report goes to the server with type backup.
        mApp.sendBroadcast(new Intent(BackupReceiver.BACKUP_RESULT_ACTION)
                .putExtra(BackupReceiver.OPERATION_ID_KEY, "11")
                .putExtra(BackupReceiver.BACKUP_RESULT_KEY, 0)
                .putExtra(BackupReceiver.BOX_ACCOUNT_EMAIL_KEY, "box@example.com"));
        Device.runServices();
        JSONObject result = report();
        assertEquals("backup", result.getString("type"));
        assertEquals("11", result.getString("operationId"));
        assertEquals(0, result.getInt("status"));
        assertEquals("box@example.com", result.getString("boxAccountEmail"));
    }

    @Test
    public void backupServiceStopsOnlyOnceItsLastResultIsSent() throws Exception {
        ServiceController<BackupService> backup = Robolectric.buildService(BackupService.class).create();
        // Two results with start ids 1 and 2 and operation ids 31 and 32.
        for (int id = 1; id <= 2; id++) {
            backup.withIntent(new Intent(mApp, BackupService.class).putExtra("backup_type", 1)
                    .putExtra("operation_id", "3" + id).putExtra("remote_backup_result", 0)
                    .putExtra("box_account_email", "box@example.com")).startCommand(0, id);
        }
        // The results are sent asynchronously, so the loop polls up to 250 times at 20 ms, about
        // five seconds, until stopSelf is called with start id 2. Stopping on id 1 would drop the
        // second result.
        for (int i = 0; shadowOf(backup.get()).getStopSelfId() != 2; i++) {
            assertTrue("the second result did not stop the service", i < 250);
            Thread.sleep(20);
        }
        // Destroying the service and running the queued services uploads both reports.
        backup.destroy();
        Device.runServices();
        assertEquals(2, mServer.reports(DeviceIdPref.getStoredDeviceId(mApp)).size());

        // With backup_type 3 and no result extras, the service must stop itself straight after the
        // start command.
        BackupService other = Robolectric.buildService(BackupService.class,
                new Intent().putExtra("backup_type", 3)).create().startCommand(0, 1).get();
        assertTrue(shadowOf(other).isStoppedBySelf());
    }

    @Test
    public void backupWithoutAnAnswerIsReportedFailed() throws Exception {
        // No receiver answers the backup broadcast here, so the report is sent at once with status
        // 1.
        BackupAction backup = new BackupAction();
        backup.setOperationId("12");
        send(backup);
        JSONObject result = report();
        assertEquals("12", result.getString("operationId"));
        assertEquals(1, result.getInt("status"));
    }

    @Test
    public void lastBackupReportsItsTimesAsDates() throws Exception {
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle result = new Bundle();
                // The reply echoes the operation_id extra of the request, so the report keeps id
                // 13.
                result.putString(BackupReceiver.OPERATION_ID_KEY, intent.getStringExtra("operation_id"));
                // The three epoch-millisecond values come back in the report as strings. The test
                // checks only that they are present and contain a digit.
                result.putLong(BackupReceiver.LAST_INITIATED_BACKUP_KEY, 1700000000000L);
                result.putLong(BackupReceiver.LAST_COMPLETED_BACKUP_KEY, 1700000100000L);
                result.putLong(BackupReceiver.DEVICE_TIME_KEY, 1700000200000L);
                setResultExtras(result);
            }
        }, new IntentFilter(BackupReceiver.LAST_BACKUP_ACTION));
        LastBackupAction last = new LastBackupAction();
        last.setOperationId("13");
        send(last);
        JSONObject result = report();
        assertEquals("lastbackup", result.getString("type"));
        assertEquals("13", result.getString("operationId"));
        assertNotNull(result.getString("lastInitiatedBackupTime"));
        assertTrue(result.getString("lastCompletedBackupTime").matches(".*\\d.*"));
        assertTrue(result.has("deviceTime"));
    }

    @Test
    public void updateBelowTheMinimumTurnsProtectionOff() throws Exception {
        UpdateAction update = new UpdateAction();
        // Both updates are sent as NOTIFIED with current version 6; only minVersion changes
        // between them.
        update.setState(Action.State.NOTIFIED);
        update.setMinVersion(5);
        update.setCurrentVersion(6);
        update.setCurrentUrl("https://downloads.example/new.apk");
        send(update);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notifications use UPDATE_NOTIFICATION_ID, so the second one replaces the first and
        // its title is the one read back.
        assertEquals("Update required", shadowOf(nm).getNotification(CheckinService.UPDATE_NOTIFICATION_ID)
                .extras.getString("android.title"));
        assertFalse(new ActivePref(mApp).isActivate());
        // The minimum version and download URL are stored in shared preferences under
        // CheckinService's keys.
        assertEquals(5, SharedPrefHelper.readInt(mApp, CheckinService.MINIMUM_APK_VERSION, 0));
        assertEquals("https://downloads.example/new.apk",
                SharedPrefHelper.readString(mApp, CheckinService.CURRENT_APK_URL, null));

        // Protection was turned off by the first update, so it is switched back on to show that
        // minVersion 1 leaves it on.
        new ActivePref(mApp).setActive(true);
        update = new UpdateAction();
        update.setState(Action.State.NOTIFIED);
        update.setMinVersion(1);
        update.setCurrentVersion(6);
        update.setCurrentUrl("https://downloads.example/new.apk");
        send(update);
        assertEquals("Update available", shadowOf(nm).getNotification(CheckinService.UPDATE_NOTIFICATION_ID)
                .extras.getString("android.title"));
        assertTrue(new ActivePref(mApp).isActivate());
    }

    @Test
    public void withProtectionOffEveryActionIsDropped() throws Exception {
        new ActivePref(mApp).setActive(false);
        send(lock("1234", null));
        send(new StatusAction());
        send(new WipeAction());
        // No report, no saved lock and no password prove that all three actions were dropped
        // before any work.
        assertTrue(mServer.reports(DeviceIdPref.getStoredDeviceId(mApp)).isEmpty());
        assertNull(new LockActionPref(mApp).get());
        assertNull(shadowOf(mDpm).getLastSetPassword());
    }

    /**
     * callback may be null; the failure cases send none.
     */
    private static LockAction lock(String pin, String callback) {
        LockAction lock = new LockAction();
        lock.setPin(pin);
        lock.setCallbackNumber(callback);
        return lock;
    }

    /** Hands the action to CheckinService as NetworkService does, then runs what follows. */
    private List<Intent> send(Action action) {
        // Actions without an id get one from System.nanoTime, so each action has its own; tests
        // that set one, such as the backups, keep it.
        if (action.getOperationId() == null) {
            action.setOperationId(Long.toString(System.nanoTime()));
        }
        // Device.run delivers the intent to CheckinService; runServices then runs every service
        // that followed and returns their intents for started().
        Device.run(new Intent(mApp, CheckinService.class).putExtra("ACTION", action));
        return Device.runServices();
    }

    private JSONObject report() {
        // Reports are looked up by the stored device id, which the server keys them by.
        List<JSONObject> reports = mServer.reports(DeviceIdPref.getStoredDeviceId(mApp));
        assertEquals(1, reports.size());
        return reports.get(0);
    }

    private static boolean started(List<Intent> ran, Class<?> service) {
        for (Intent i : ran) {
            // A match on the component's class name is enough because every intent in ran names an
            // explicit service.
            if (i.getComponent().getClassName().equals(service.getName())) {
                return true;
            }
        }
        return false;
    }
}
