/*
 * Tests the status screen of an activated device: its layouts, the attention text for missing
 * settings, the activation switch, the options menu and the owner check. setUp builds a fully
 * ready device. The services state is READY, setAccepted(false) clears the static acceptance flag,
 * and the license is stored with protection active. There is one Google account, this app's device
 * admin is active, and both network and GPS location are on. Each test then removes one piece
 * through a shadow or pref and calls refreshLayout or a click to see the screen react.
 */
package com.velnenor.mx.android.ui;

import static com.velnenor.mx.android.ui.WelcomeTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.DeviceIdPref;
import com.velnenor.mx.android.R;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.receivers.MxDeviceAdminReceiver;
import com.velnenor.mx.android.services.MessageService;
import com.velnenor.mx.android.services.NetworkService;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.SharedPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {

    private Context mApp;
    private DevicePolicyManager mDpm;
    private ComponentName mAdmin;

    @Before
    public void setUp() {
        mApp = Device.app();
        EnableServices.setState(EnableServices.GlobalState.READY);
        StatusActivity.setAccepted(false);
        SharedPrefHelper.writeboolean(mApp, "license_key_exist", true);
        new ActivePref(mApp).setActive(true);
        // This account name is what google_id_text is expected to show.
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("owner@gmail.com", "com.google"));
        mDpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mAdmin = new ComponentName(mApp, MxDeviceAdminReceiver.class);
        // With the admin already active, switching on needs no admin request.
        shadowOf(mDpm).setActiveAdmin(mAdmin);
        Device.locationProviders(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER);
    }

    @Test
    public void settingsOffGiveAttentionAndTurnOnWalksEachSetting() {
        ActivityController<StatusActivity> controller =
                Robolectric.buildActivity(StatusActivity.class).setup();
        StatusActivity status = controller.get();
        assertEquals(View.VISIBLE, status.findViewById(R.id.myxperia_activated_layout).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.myxperia_attention_layout).getVisibility());
        assertEquals("owner@gmail.com", text(status, R.id.google_id_text));

        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // Network, Google location and GPS are now all off; setAccepted(true) comes before the
        // refresh whose attention layout is checked.
        Device.locationProviders();
        StatusActivity.setAccepted(true);
        status.refreshLayout(false);
        assertEquals(View.VISIBLE, status.findViewById(R.id.myxperia_attention_layout).getVisibility());
        // Turn-on starts with wireless settings for the missing network, and each later resume
        // moves to the next missing setting.
        status.findViewById(R.id.turnon_settings).performClick();
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(status).getNextStartedActivity().getAction());
        // Each pause and resume stands in for the user coming back from a settings screen; the
        // location settings come twice, once for Google location and once for GPS.
        controller.pause().resume();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(status).getNextStartedActivity().getAction());
        controller.pause().resume();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(status).getNextStartedActivity().getAction());
        controller.pause().resume();
        // All three settings have been visited, so a further resume starts nothing.
        assertNull(shadowOf(status).getNextStartedActivity());
    }

    @Test
    public void attentionTextNamesEachMissingSetting() {
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        Device.locationProviders(LocationManager.NETWORK_PROVIDER);
        status.refreshLayout(false);
        // Only the network provider is on, so the text asks for GPS alone.
        assertEquals("Turn on GPS", text(status, R.id.status_update2_id));
        Device.locationProviders(LocationManager.GPS_PROVIDER);
        status.refreshLayout(false);
        assertEquals("Turn on Google location", text(status, R.id.status_update2_id));
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Device.locationProviders();
        status.refreshLayout(false);
        // With all three missing, the names are joined with ", " in the order data access, Google
        // location, GPS.
        assertEquals("Turn on data access, Google location, GPS", text(status, R.id.status_update2_id));
    }

    @Test
    public void switchOffAsksThenDeactivatesOrKeepsProtection() {
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        status.mActiveSwitch.setChecked(false);
        // The confirmation dialog is shown through posted work, so the looper is idled before the
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        // Cancelling puts the switch back on and leaves protection active.
        assertTrue(status.mActiveSwitch.isChecked());
        assertTrue(new ActivePref(mApp).isActivate());

        status.mActiveSwitch.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming deactivates protection, drops the device admin and clears the stored license
        // flag.
        assertFalse(new ActivePref(mApp).isActivate());
        assertFalse(mDpm.isAdminActive(mAdmin));
        assertFalse(SharedPrefHelper.readBoolean(mApp, "license_key_exist", false));
        assertEquals(View.VISIBLE, status.findViewById(R.id.myxperia_deactivated_layout).getVisibility());

        // On again: turnSwitchOn, which asks for the terms once more.
        status.mActiveSwitch.setChecked(true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomlicenseDialog);
    }

    @Test
    public void switchOnWithTermsAndAdminShowsProtectionAtOnce() {
        // Starts inactive while the terms and the admin are still present from setUp.
        new ActivePref(mApp).setActive(false);
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertEquals(View.VISIBLE, status.findViewById(R.id.myxperia_deactivated_layout).getVisibility());
        status.mActiveSwitch.setChecked(true);
        // No dialog is needed: the pref and the layouts change on the switch alone.
        assertTrue(new ActivePref(mApp).isActivate());
        assertEquals(View.VISIBLE, status.findViewById(R.id.myxperia_activated_layout).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.myxperia_deactivated_layout).getVisibility());
        assertEquals("owner@gmail.com", text(status, R.id.google_id_text));
    }

    @Test
    public void switchOnBelowTheMinimumVersionOffersTheUpdate() {
        new ActivePref(mApp).setActive(false);
        // A stored minimum version of 2 makes the switch refuse to turn on and offer UpdateDialog
        // instead; its positive button opens the stored apk URL with ACTION_VIEW.
        SharedPrefHelper.writeInt(mApp, "minApkVersion", 2);
        SharedPrefHelper.writeString(mApp, "currentApkUrl", "https://downloads.example/new.apk");
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        status.mActiveSwitch.setChecked(true);
        assertFalse(status.mActiveSwitch.isChecked());
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(update instanceof UpdateDialog);
        click(update, AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(status).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://downloads.example/new.apk", browser.getDataString());
    }

    @Test
    public void testMenuItemsDoTheirJobs() {
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(status);
        // onCreateOptionsMenu fills a RoboMenu so the wipe item's presence can be checked
        // directly.
        status.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.wipe_item));

        shadowOf(status).clickMenuItem(R.id.device_id_item);
        shadowOf(Looper.getMainLooper()).idle();
        // The device id dialog shows exactly the stored device id.
        assertEquals(DeviceIdPref.getStoredDeviceId(mApp),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        shadowOf(status).clickMenuItem(R.id.version_item);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .contains(mApp.getPackageName()));

        shadowOf(status).clickMenuItem(R.id.id_re_register);
        // Re-register sets key_reregister_count to 5.
        assertEquals(5, SharedPrefHelper.readInt(mApp, "key_reregister_count", 0));

        shadowOf(status).clickMenuItem(R.id.wake_item);
        assertEquals(NetworkService.class.getName(),
                shadowOf(status).getNextStartedService().getComponent().getClassName());
        // Wake also records a request in MxActionProvider, and the first row's request type must
        // be "get"; try-with-resources closes the cursor.
        try (Cursor c = mApp.getContentResolver().query(MxActionProvider.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("get", c.getString(MxActionProvider.REQTYPE_COLUMN));
        }

        shadowOf(status).clickMenuItem(R.id.lock_with_message_item);
        // Lock with message stores pin 1111 and a message and starts MessageService, while lock
        // without message stores a lock whose message is null.
        assertEquals("1111", new LockActionPref(mApp).get().getPin());
        assertNotNull(new LockActionPref(mApp).get().getMessage());
        assertEquals(MessageService.class.getName(),
                shadowOf(status).getNextStartedService().getComponent().getClassName());
        shadowOf(status).clickMenuItem(R.id.lock_without_message_item);
        assertNull(new LockActionPref(mApp).get().getMessage());

        shadowOf(status).clickMenuItem(R.id.wipe_item);
        // Wipe asks first, so nothing is wiped until the positive button is pressed.
        assertEquals(0, shadowOf(mDpm).getWipeCalledTimes());
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(mDpm).getWipeCalledTimes());

        shadowOf(status).clickMenuItem(R.id.id_printDeviceData);
        boolean printed = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MX")) {
            // Any MX log line that starts with "Device Data: {" counts as printed.
            printed |= item.msg.startsWith("Device Data: {");
        }
        assertTrue(printed);

        shadowOf(status).clickMenuItem(R.id.about);
        assertEquals(About.class.getName(),
                shadowOf(status).getNextStartedActivity().getComponent().getClassName());
        shadowOf(status).clickMenuItem(R.id.url_setting);
        assertEquals(UrlSpinnerActivity.class.getName(),
                shadowOf(status).getNextStartedActivity().getComponent().getClassName());
        // Opening the URL setting also finishes the status screen.
        assertTrue(status.isFinishing());
    }

    @Test
    public void anotherUserIsRejected() {
        // Android uids are userId * 100000 + appId, so this uid belongs to user 10 rather than the
        // owner's user 0.
        ShadowProcess.setUid(10 * 100000 + 10076);
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).create().get();
        assertTrue(status.isFinishing());
        Intent reject = shadowOf(status).getNextStartedActivity();
        assertEquals(UserNotAllowRejectActivity.class.getName(), reject.getComponent().getClassName());
        UserNotAllowRejectActivity rejected =
                Robolectric.buildActivity(UserNotAllowRejectActivity.class, reject).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The reject screen shows the owner-only text and finishes once its positive button is
        // pressed.
        assertEquals(mApp.getString(R.string.owner_only_error_dialog_text),
                shadowOf(dialog).getMessage().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(rejected.isFinishing());
    }

    /**
     * Reads a TextView's current text as a plain String.
     */
    private static String text(StatusActivity status, int id) {
        return ((TextView) status.findViewById(id)).getText().toString();
    }
}
