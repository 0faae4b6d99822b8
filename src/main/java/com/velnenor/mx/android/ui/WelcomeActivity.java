package com.velnenor.mx.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velnenor.mx.android.R;
import com.velnenor.mx.android.receivers.AlarmReceiver;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.android.util.SharedPrefHelper;

/**
 * Activity that shows the first activity for the user and explains things a
 * bit.
 */
public class WelcomeActivity extends Activity {
    private Button mActivateButton;
    private EnableServices mEnableService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //setting this flag when coming from push notification
        Intent launchIntent = getIntent();
        // The activation_from_notification flag is rewritten on every launch, so a value from an
        // earlier launch never remains. Notification id 101 is cancelled first.
        if (launchIntent.hasExtra("notification")) {
            MxNotification.cancelNotification(getApplicationContext(), AlarmReceiver.ACTIVATION_NOTIFY_ID);

            SharedPrefHelper.writeboolean(this, "activation_from_notification", true);
        } else {
            SharedPrefHelper.writeboolean(this, "activation_from_notification", false);
        }

        setContentView(R.layout.welcome);

        initVars();

        Intent intent = getIntent();

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            // This checks the extra's value, not just its presence. The "null" default keeps
            // equals from being called on a missing value.
            if (bundle != null && (bundle.getString("notification", "null").equals("notification"))) {
                TextView tv = (TextView)findViewById(R.id.welcome_bottom_str_Id);

                tv.setVisibility(View.VISIBLE);
            }
        }

        mActivateButton = (Button)findViewById(R.id.activate_btn);
        mActivateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Check if license key exist.
                boolean islicense = SharedPrefHelper.readBoolean(WelcomeActivity.this,
                    "license_key_exist", false);

                if (!islicense) {
                    // account_creation_type defaults to 2 when it has never been stored.
                    int accountCreateType = SharedPrefHelper.readInt(WelcomeActivity.this,
                        "account_creation_type",
                        2);

                    if (1 == accountCreateType){
                        EnableServices.showLicenseDialog(
                            WelcomeActivity.this, mEnableService, false);
                    } else {
                        EnableServices.showLicenseDialog(
                            WelcomeActivity.this, mEnableService, false);
                    }
                } else {
                    // Run state machine.
                    mEnableService.checkandEnableSettings(false);
                }
            }
        });
    }

    private void initVars() {
        // Set program state to ready. Is this the first time the user is here?
        // or does the user need to fix more settings?
        EnableServices.setState(EnableServices.GlobalState.READY);
        // The static state is reset to READY before EnableServices is created.
        mEnableService = new EnableServices(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check whats missing
        runStateMachine();
    }

    /**
     * Start the state machine to make sure everything is setup correctly
     */
    public void runStateMachine() {
        // READY and DONE do nothing here. Any other state moves to the next enum constant and
        // checks the settings again. For example, ordinal 2 moves to ordinal 3.
        EnableServices.GlobalState state = EnableServices.getState();
        // Wait until the user is done enabling all of the services
        if (state != EnableServices.GlobalState.DONE) {
            if (state != EnableServices.GlobalState.READY) {
                // Calculate next state in the enum
                EnableServices.GlobalState current_state = EnableServices.GlobalState.DONE;
                // If state is the last constant, ordinal+1 is out of range. The exception is
                // caught, and current_state keeps its DONE default, which ends the machine.
                try {
                    current_state = EnableServices.GlobalState.values()[state.ordinal()+1];
                } catch (ArrayIndexOutOfBoundsException ex) {
                    MxGaUtil.sendException(this, ex);
                    MxLog.e("ArrayIndexOutOfBoundsException in runStateMachine" + ex.getMessage());
                }
                EnableServices.setState(current_state);

                mEnableService.checkandEnableSettings(false);
            }
        }
}

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The state is static, so it is reset here to let a later launch start from READY.
        EnableServices.setState(EnableServices.GlobalState.READY);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is only inflated in test mode. Returning true either way still lets the menu be
        // shown.
        if (MxLog.getTestFlag()) {
            getMenuInflater().inflate(R.menu.welcome_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.url_setting:
                Intent intent = new Intent(this, UrlSpinnerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;

                //if the current click on the menu is "start alarm" item to generate the notification
                //alarm should be triggered
            case R.id.test_alarm:
                //Reset the counter to zero
                SharedPrefHelper.writeInt(getApplicationContext(), "alarm_count", 0);
                // Both values are cleared before the broadcast, so AlarmReceiver reads them fresh.
                SharedPrefHelper.writeboolean(getApplicationContext(), "is_second_time_notif", false);

                Intent testAlarm = new Intent("sony.intent.action.START_ACTIVATION_ALARM");
                // Setting the class makes the broadcast explicit, so only AlarmReceiver receives
                // it.
                testAlarm.setClass(getApplicationContext(), AlarmReceiver.class);

                //sending broadcast intent
                sendBroadcast(testAlarm);
                break;
         default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Start the state machine (recursively)
        if (requestCode == EnableServices.REQUEST_DEVICE_ADMIN) {
            // Only request code 1001 leads to goGreen. Other results are ignored.
            mEnableService.goGreen();
        }
    }
}
