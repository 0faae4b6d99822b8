/*
 * Tests the start-up path from the launcher screen to the terms dialog. StatusActivity checks the
 * stored license_key_exist flag. Without it, the activity finishes and sends the user to
 * WelcomeActivity; with it, the activity stays and shows its status layouts. The terms dialog
 * keeps its accept button disabled until a check box is ticked. The tests check what accepting
 * stores and what declining undoes.
 */
package com.velnenor.mx.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import com.velnenor.mx.android.R;
import com.velnenor.mx.android.util.SharedPrefHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSendsToWelcomeUntilTermsAccepted() {
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).create().get();
        // No license flag is stored yet, so StatusActivity finishes during create.
        assertTrue(status.isFinishing());
        Intent next = shadowOf(status).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        // The welcome screen is built with the intent that StatusActivity started, the same way
        // the system would build it.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.activate_btn).getVisibility());

        SharedPrefHelper.writeboolean(RuntimeEnvironment.getApplication(), "license_key_exist", true);
        status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // With the flag set but protection not active, the screen stays open and shows the
        // deactivated layout.
        assertFalse(status.isFinishing());
        assertEquals(View.VISIBLE,
                status.findViewById(R.id.myxperia_deactivated_layout).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.myxperia_activated_layout).getVisibility());
    }

    @Test
    public void acceptWaitsForTheBoxAndStoresTheLicense() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.activate_btn).performClick();
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms instanceof CustomlicenseDialog);
        View accept = terms.getButton(AlertDialog.BUTTON_POSITIVE);
        // Accept stays disabled until the license box is ticked.
        assertFalse(accept.isEnabled());

        ((CheckBox) terms.findViewById(R.id.check_license_id)).setChecked(true);
        assertTrue(accept.isEnabled());
        accept.performClick();
        // Idles so that work posted by the click, such as the dismissal, runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());
        assertTrue(SharedPrefHelper.readBoolean(welcome, "license_key_exist", false));
    }

    @Test
    public void declineOnTheStatusScreenTurnsTheSwitchOff() {
        SharedPrefHelper.writeboolean(RuntimeEnvironment.getApplication(), "license_key_exist", true);
        StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
        // As after a deactivation, which clears the stored acceptance.
        SharedPrefHelper.clearPreferences(status);
        // Turning the switch on with no stored acceptance shows the terms dialog, and declining
        // must turn the switch back off.
        status.mActiveSwitch.setChecked(true);
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(terms instanceof CustomlicenseDialog);
        terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(status.mActiveSwitch.isChecked());
        assertFalse(terms.isShowing());
    }
}
