/*
 * Shows a SettingSecurityDialog over a transparent activity and closes after any button; the
 * positive button also opens the system security settings first.
 */
package com.velnenor.mx.android.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

public class TransparentSettingSecurityActivity extends Activity implements DialogInterface.OnClickListener {
    private SettingSecurityDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mDialog is always null in a new instance, so each creation, including recreation, shows
        // a new dialog.
        if (mDialog == null) {
            mDialog = new SettingSecurityDialog(this, this);
            mDialog.show();
        }
    }

    public void dismissMe() {
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            startActivity(new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS));
            finish();
        }

        // Runs for every button, so the activity closes whether or not settings were opened.
        finish();
    }
}
