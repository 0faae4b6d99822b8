/*
 * Runs the app's broadcast receivers under Robolectric and checks what they leave behind: rows
 * queued in MxActionProvider by request type, started services, alarms, notifications and
 * preference values. Cases cover boot, the activation reminder alarms, account changes, activation
 * from the setup wizard, shutdown, connectivity, package replacement, stopping the message
 * service, and a process owned by another user. Most broadcasts go through broadcast, which idles
 * the main looper so receivers have run before the assertions; alarmAction, startedServices and
 * rows read results back.
 */
package com.velnenor.mx.android.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.HelperUtils;
import com.velnenor.mx.android.R;
import com.velnenor.mx.android.c2dm.C2DMRegistrationId;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.services.LockService;
import com.velnenor.mx.android.services.MessageService;
import com.velnenor.mx.android.services.NetworkService;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.ui.LockActionPref;
import com.velnenor.mx.android.ui.MxNotification;
import com.velnenor.mx.android.ui.WelcomeActivity;
import com.velnenor.mx.android.util.SharedPrefHelper;
import com.velnenor.mx.common.model.LockAction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private Context mApp;
    private AlarmManager mAlarms;
    private DevicePolicyManager mDpm;
    /**
     * Device admin component that the account test activates and then expects to see deactivated
     * when protection ends.
     */
    private ComponentName mAdmin;

    @Before
    public void setUp() {
        mApp = Device.app();
        mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        mDpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdmin = new ComponentName(mApp, MxDeviceAdminReceiver.class);
    }

    @Test
    public void bootPreRegistersAnInactiveDeviceAndStartsTheReminders() {
        // An inactive device gets a reg row marked preRegister yes, and the next alarm is the
        // no-account reminder.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.settle(300);
        assertTrue(rows("reg").get(0).contains("\"preRegister\":\"yes\""));
        assertEquals(AlarmReceiver.ALARM_NO_GOOGLE_ACC, alarmAction());
    }

    @Test
    public void bootChecksInAndPutsBackAStoredLock() {
        // With a stored LockAction on an active device, boot queues one get row and starts
        // NetworkService, LockService and MessageService.
        new ActivePref(mApp).setActive(true);
        LockAction lock = new LockAction();
        lock.setPin("1111");
        new LockActionPref(mApp).set(lock);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.settle(300);
        assertEquals(1, rows("get").size());
        List<String> started = startedServices();
        assertTrue(started.contains(NetworkService.class.getName()));
        assertTrue(started.contains(LockService.class.getName()));
        assertTrue(started.contains(MessageService.class.getName()));
    }

    @Test
    public void remindersCountUpNotifyAndStop() {
        Settings.Secure.putInt(mApp.getContentResolver(), "user_setup_complete", 0);
        Intent start = new Intent(AlarmReceiver.ALARM_START_INTENT);
        new AlarmReceiver().onReceive(mApp, start);
        // The start intent sets a daily repeating alarm of 24 × 3,600,000 ms that fires
        // ALARM_NO_GOOGLE_ACC; the test then fires that saved intent by hand.
        ShadowAlarmManager.ScheduledAlarm daily = shadowOf(mAlarms).peekNextScheduledAlarm();
        assertEquals(24 * 3600000L, daily.interval);
        Intent fire = shadowOf(daily.operation).getSavedIntent();
        assertEquals(AlarmReceiver.ALARM_NO_GOOGLE_ACC, fire.getAction());

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        new AlarmReceiver().onReceive(mApp, fire);
        new AlarmReceiver().onReceive(mApp, fire);
        // Until the setup wizard is complete the count is held at 1 and nothing is shown.
        assertEquals(1, SharedPrefHelper.readInt(mApp, AlarmReceiver.COUNT_ALARM, 0));
        assertNull(shadowOf(nm).getNotification(AlarmReceiver.ACTIVATION_NOTIFY_ID));

        // Once setup is complete, a firing shows the reminder. Tapping it opens WelcomeActivity,
        // and its first action carries a dismiss intent for this same receiver.
        Settings.Secure.putInt(mApp.getContentResolver(), "user_setup_complete", 1);
        new AlarmReceiver().onReceive(mApp, fire);
        Notification reminder = shadowOf(nm).getNotification(AlarmReceiver.ACTIVATION_NOTIFY_ID);
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        Intent dismiss = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
        // Dismissing removes the notification and also cancels the alarm.
        new AlarmReceiver().onReceive(mApp, dismiss);
        assertNull(shadowOf(nm).getNotification(AlarmReceiver.ACTIVATION_NOTIFY_ID));
        assertNull(shadowOf(mAlarms).peekNextScheduledAlarm());

        // With the count at 8, a start followed by one firing leaves no alarm set, so the
        // reminders end there.
        SharedPrefHelper.writeInt(mApp, AlarmReceiver.COUNT_ALARM, 8);
        new AlarmReceiver().onReceive(mApp, start);
        new AlarmReceiver().onReceive(mApp, fire);
        assertNull(shadowOf(mAlarms).peekNextScheduledAlarm());

        // A Google account switches the reminder over to its own alarm.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("owner@gmail.com", "com.google"));
        // The count goes back to 1 so the limit does not cancel this firing. The new alarm repeats
        // every 5 × 24 × 3,600,000 ms, that is every five days.
        SharedPrefHelper.writeInt(mApp, AlarmReceiver.COUNT_ALARM, 1);
        new AlarmReceiver().onReceive(mApp, fire);
        assertEquals(AlarmReceiver.ALARM_HAS_GOOGLE_ACC, alarmAction());
        assertEquals(5 * 24 * 3600000L, shadowOf(mAlarms).peekNextScheduledAlarm().interval);

        // CHECK_QUEUE reaches this receiver too, and it starts NetworkService.
        new AlarmReceiver().onReceive(mApp, new Intent("com.velnenor.mx.intent.CHECK_QUEUE"));
        assertTrue(startedServices().contains(NetworkService.class.getName()));

        // Two notifications showing at once keep their own dismiss actions.
        for (int id = 1; id <= 2; id++) {
            new MxNotification(mApp, R.string.status_notification_title, R.string.status_notification_text,
                    new Intent(mApp, WelcomeActivity.class), true).showNotification(id, "alarm" + id, "Dismiss");
        }
        // Notification 1 still carries alarm1 under ACTION_NAME, so showing notification 2 did not
        // overwrite its dismiss PendingIntent.
        assertEquals("alarm1", shadowOf(shadowOf(nm).getNotification(1).actions[0].actionIntent)
                .getSavedIntent().getStringExtra(MxNotification.ACTION_NAME));
    }

    @Test
    public void accountsChangedRegistersAgainOrEndsProtection() {
        // Account creation types 1 and 2 must behave alike. Adding an account replaces the old
        // push id, counts one in google_count_ids and keeps the device active. Removing it
        // deactivates the device and its admin.
        for (int creationType : new int[] {1, 2}) {
            SharedPrefHelper.writeInt(mApp, "account_creation_type", creationType);
            new ActivePref(mApp).setActive(true);
            shadowOf(mDpm).setActiveAdmin(mAdmin);
            new C2DMRegistrationId(mApp).set("old");
            Account account = new Account("owner" + creationType + "@gmail.com", "com.google");
            shadowOf(AccountManager.get(mApp)).addAccount(account);
            broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
            // The old push id is dropped and push registration hands out a new one.
            Device.settle(300);
            String id = new C2DMRegistrationId(mApp).getString();
            assertTrue(id, id != null && !id.equals("old"));
            assertEquals(1, SharedPrefHelper.readInt(mApp, "google_count_ids", 0));
            assertTrue(new ActivePref(mApp).isActivate());

            AccountManager.get(mApp).removeAccountExplicitly(account);
            broadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
            assertFalse(new ActivePref(mApp).isActivate());
            assertFalse(mDpm.isAdminActive(mAdmin));
            // Reset so that the second pass of the loop again starts from no counted accounts.
            SharedPrefHelper.writeInt(mApp, "google_count_ids", 0);
        }
    }

    @Test
    public void setupWizardActivatesWithoutTheUi() {
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("owner@gmail.com", "com.google"));
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so the network can be restored further down.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With an account but no network, activation records creation type 1 and the license flag
        // but leaves the device inactive. It queues a nonet_reg row and shows one notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast(new Intent("com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE")
                .putExtra("account-type", "com.google"));
        assertEquals(1, SharedPrefHelper.readInt(mApp, "account_creation_type", 0));
        assertTrue(SharedPrefHelper.readBoolean(mApp, "license_key_exist", false));
        assertFalse(new ActivePref(mApp).isActivate());
        assertEquals(1, rows("nonet_reg").size());
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        // Once the network is back, running NetworkService activates the device, consumes the
        // nonet_reg row, clears the notification and queues one get row.
        shadowOf(cm).setActiveNetworkInfo(network);
        Device.run(new Intent(mApp, NetworkService.class));
        assertTrue(new ActivePref(mApp).isActivate());
        assertEquals(0, rows("nonet_reg").size());
        assertEquals(0, shadowOf(nm).size());
        assertEquals(1, rows("get").size());
    }

    @Test
    public void shutdownConnectivityPackageReplacedAndStopMessage() throws Exception {
        new ActivePref(mApp).setActive(true);
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(1, rows("reg").size());

        // Cleared so the next check sees only what the connectivity change started.
        shadowOf(CCApplication.getApplication()).clearStartedServices();
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(startedServices().contains(NetworkService.class.getName()));
        // With http_retry_time at 9000, a connectivity change schedules CHECK_QUEUE about 9000 ms
        // ahead; the 1000 ms tolerance absorbs the time between scheduling and reading the clock.
        SharedPrefHelper.writeLong(mApp, "http_retry_time", 9000L);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf(mAlarms).peekNextScheduledAlarm();
        assertEquals("com.velnenor.mx.intent.CHECK_QUEUE", shadowOf(retry.operation).getSavedIntent().getAction());
        assertEquals(9000L, retry.triggerAtTime - System.currentTimeMillis(), 1000L);

        // Installs both older package names and creates intents.db. A PACKAGE_REPLACED for this
        // app must uninstall both and delete that database; doPendingUninstallCallbacks completes
        // the shadow's queued uninstalls.
        for (String old : new String[] {"com.velnenor.cc.android", "com.sonyericsson.cc.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = old;
            shadowOf(mApp.getPackageManager()).installPackage(info);
        }
        mApp.openOrCreateDatabase("intents.db", 0, null).close();
        new PackageIntentReceiver().onReceive(mApp,
                new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + mApp.getPackageName())));
        shadowOf(mApp.getPackageManager()).doPendingUninstallCallbacks();
        assertFalse(HelperUtils.isApkInstalled(mApp, "com.velnenor.cc.android"));
        assertFalse(HelperUtils.isApkInstalled(mApp, "com.sonyericsson.cc.android"));
        assertFalse(mApp.getDatabasePath("intents.db").exists());

        // Even an empty intent makes StopMessageReceiver stop MessageService.
        new StopMessageReceiver().onReceive(mApp, new Intent());
        assertEquals(MessageService.class.getName(),
                shadowOf(CCApplication.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void receiversDoNothingForAnotherUser() {
        // Android builds a uid as user id × 100000 + app id, so this is app 10076 of user 10, not
        // the primary user. The receivers must then queue no reg row and start no service, even
        // though the device is active.
        ShadowProcess.setUid(10 * 100000 + 10076);
        new ActivePref(mApp).setActive(true);
        broadcast(new Intent(Intent.ACTION_SHUTDOWN));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        new AlarmReceiver().onReceive(mApp, new Intent("com.velnenor.mx.intent.CHECK_QUEUE"));
        assertEquals(0, rows("reg").size());
        assertTrue(startedServices().isEmpty());
    }

    /**
     * Sending alone only queues the broadcast on the paused main looper; idling delivers it so the
     * receivers have run before the assertions.
     */
    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the action of the next scheduled alarm's PendingIntent, and fails the test when no
     * alarm is set.
     */
    private String alarmAction() {
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(mAlarms).peekNextScheduledAlarm();
        assertNotNull(alarm);
        return shadowOf(alarm.operation).getSavedIntent().getAction();
    }

    /**
     * Class names of every service start recorded so far, in order, including earlier ones unless
     * they were cleared.
     */
    private List<String> startedServices() {
        List<String> started = new ArrayList<String>();
        for (Intent i : shadowOf(CCApplication.getApplication()).getAllStartedServices()) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    /**
     * Reads JSONACTION for rows whose REQTYPE equals the given type, using the base URI plus a
     * selection.
     */
    private List<String> rows(String type) {
        List<String> rows = new ArrayList<String>();
        try (Cursor c = mApp.getContentResolver().query(MxActionProvider.CONTENT_URI, null,
                MxActionProvider.REQTYPE + " = ?", new String[] {type}, null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(MxActionProvider.JSONACTION_COLUMN));
            }
        }
        return rows;
    }
}
