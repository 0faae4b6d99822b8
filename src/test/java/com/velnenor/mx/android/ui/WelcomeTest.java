/*
 * Tests the first-run screens: activation from WelcomeActivity, its test menu, the URL setting
 * screen and the security warning. EnableServices keeps activation state across resumes. After the
 * terms are accepted, each resume checks the next requirement in order: network, then Google
 * account, then device admin. The activation test removes each requirement in turn and replays
 * pause and resume as the user returning from settings. setUp resets the state to READY, and click
 * is shared with StatusScreenTest.
 */
package com.velnenor.mx.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.Device;
import com.velnenor.mx.android.R;
import com.velnenor.mx.android.c2dm.C2DMIntent;
import com.velnenor.mx.android.receivers.AlarmReceiver;
import com.velnenor.mx.android.receivers.MxDeviceAdminReceiver;
import com.velnenor.mx.android.services.NetworkService;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.EnableServices.GlobalState;
import com.velnenor.mx.android.util.SharedPrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    private Context mApp;

    @Before
    public void setUp() {
        mApp = Device.app();
        EnableServices.setState(GlobalState.READY);
    }

    @Test
    public void activationWalksNetworkAccountAndAdminThenGoesGreen() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The network is taken away before setup and the saved info is restored later, so
        // activation first stops at NETWORK.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<WelcomeActivity> controller =
                Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        welcome.findViewById(R.id.activate_btn).performClick();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.check_license_id)).setChecked(true);
        click(terms, AlertDialog.BUTTON_POSITIVE);

        // Accepting the terms moves straight to the network check.
        assertEquals(GlobalState.NETWORK, EnableServices.getState());
        assertEquals(mApp.getString(R.string.network_dialog_text), message());
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS,
                shadowOf(welcome).getNextStartedActivity().getAction());

        shadowOf(cm).setActiveNetworkInfo(network);
        // Back from settings with a network, activation moves on to the account check.
        controller.pause().resume();
        assertEquals(GlobalState.GOOGLE_ACCOUNT, EnableServices.getState());
        assertEquals(mApp.getString(R.string.google_account_dialog_text), message());

        shadowOf(AccountManager.get(mApp)).addAccount(new Account("owner@gmail.com", "com.google"));
        controller.pause().resume();
        assertEquals(GlobalState.DEVICE_ADMIN, EnableServices.getState());
        ShadowActivity.IntentForResult request = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        // The admin request is started for a result with request code 1001.
        assertEquals(1001, request.requestCode);

        DevicePolicyManager dpm = (DevicePolicyManager) mApp.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(mApp, MxDeviceAdminReceiver.class));
        // The admin is made active before the result arrives, so RESULT_OK completes activation.
        shadowOf(welcome).receiveResult(request.intent, Activity.RESULT_OK, null);

        assertTrue(new ActivePref(mApp).isActivate());
        assertEquals(GlobalState.DONE, EnableServices.getState());
        assertEquals(StatusActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        assertEquals(NetworkService.class.getName(),
                shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        // After settle(500), a GCM registration broadcast must be among those sent.
        Device.settle(500);
        boolean registered = false;
        for (Intent sent : shadowOf(Device.app()).getBroadcastIntents()) {
            registered |= C2DMIntent.INTENT_GCM_REGISTRATION.equals(sent.getAction());
        }
        assertTrue(registered);
    }

    @Test
    public void testMenuOpensUrlSettingAndStartsTheAlarm() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(welcome);
        welcome.onCreateOptionsMenu(menu);
        // Exactly two test items are in the menu.
        assertEquals(2, menu.size());
        shadowOf(welcome).clickMenuItem(R.id.url_setting);
        assertEquals(UrlSpinnerActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());

        // The count is set to 3 first, so the reset to 0 is visible.
        SharedPrefHelper.writeInt(mApp, "alarm_count", 3);
        shadowOf(welcome).clickMenuItem(R.id.test_alarm);
        assertEquals(0, SharedPrefHelper.readInt(mApp, "alarm_count", -1));
        Intent alarm = null;
        for (Intent sent : shadowOf(Device.app()).getBroadcastIntents()) {
            // Keeps the last alarm-start broadcast, which must be addressed to AlarmReceiver.
            alarm = AlarmReceiver.ALARM_START_INTENT.equals(sent.getAction()) ? sent : alarm;
        }
        assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());
    }

    @Test
    public void urlSettingStoresAPickedOrTypedUrlAndDeactivates() {
        // Robolectric's spinner calls the listener on every setSelection; a device only on a change.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        CCApplication app = CCApplication.getApplication();
        new ActivePref(mApp).setActive(true);
        UrlSpinnerActivity urls = Robolectric.buildActivity(UrlSpinnerActivity.class).setup().get();
        ((Spinner) urls.findViewById(R.id.spinner)).setSelection(1);
        // Idles so the selection listener's work runs before confirming.
        shadowOf(Looper.getMainLooper()).idle();
        confirm(urls);
        // Confirming a picked URL deactivates protection and stores the array entry at index 1.
        assertFalse(new ActivePref(mApp).isActivate());
        assertEquals(mApp.getResources().getStringArray(R.array.url_array)[1], app.getUrl());

        urls = Robolectric.buildActivity(UrlSpinnerActivity.class).setup().get();
        ((EditText) urls.findViewById(R.id.edit_url)).setText("http://127.0.0.1:8080");
        confirm(urls);
        assertEquals("http://127.0.0.1:8080", app.getUrl());
        // A typed http URL is stored and closes the screen.
        assertTrue(urls.isFinishing());

        urls = Robolectric.buildActivity(UrlSpinnerActivity.class).setup().get();
        ((EditText) urls.findViewById(R.id.edit_url)).setText("ftp://127.0.0.1");
        // An ftp URL is not stored, so the previous URL stays.
        confirm(urls);
        assertEquals("http://127.0.0.1:8080", app.getUrl());
    }

    @Test
    public void securityWarningOpensSettingsOrClosesOnBack() {
        Activity warning = Robolectric.buildActivity(TransparentSettingSecurityActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.security_warning),
                ((android.widget.TextView) dialog.findViewById(R.id.instruction)).getText().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The positive button opens security settings and finishes the warning activity.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS,
                shadowOf(warning).getNextStartedActivity().getAction());
        assertTrue(warning.isFinishing());

        warning = Robolectric.buildActivity(TransparentSettingSecurityActivity.class).setup().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back on the dialog closes it and finishes the activity without opening settings.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertTrue(warning.isFinishing());
        assertEquals(null, shadowOf(warning).getNextStartedActivity());
    }

    /**
     * Presses the edit button and then confirms the dialog it shows.
     */
    private void confirm(UrlSpinnerActivity urls) {
        urls.findViewById(R.id.edit_url_btn).performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Clicks a dialog button and idles the main looper, so work posted by the click runs before
     * the caller checks its results.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the message of the most recently shown dialog.
     */
    private static String message() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
