/*
 * Full-screen alert that turns the screen on over the lock screen and flashes, vibrates and plays
 * sound through a Flasher while it is in the foreground. It closes after 60 seconds, when its
 * button is pressed, or when a volume key is pressed. The button also opens MessageActivity when a
 * lock action is stored.
 */
package com.velnenor.mx.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.velnenor.mx.android.R;

import java.util.Timer;
import java.util.TimerTask;

public class AlertActivity extends Activity {
    /**
     * How long the alert stays up, in milliseconds.
     */
    private static final long ALERT_TIME = 60 * 1000;
    private Timer mTimer;
    private Flasher mFlasher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // These flags let the alert wake the device and show above the keyguard without the user
        // unlocking it.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setContentView(R.layout.alert);

        // Tablets follow the sensor orientation; other devices are held in portrait.
        boolean tabletSize = getResources().getBoolean(R.bool.isTablet);

        if (tabletSize) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Button button = (Button)findViewById(R.id.button_alert);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LockActionPref actionPref = new LockActionPref(AlertActivity.this);
                // MessageActivity is opened only when a lock action is stored; the alert finishes
                // in either case.
                if (actionPref.get() != null) {
                    // display the message screen
                    startActivity(new Intent(AlertActivity.this, MessageActivity.class));
                }
                // aborts the flashing by exiting
                finish();
            }
        });

        // setup the all the flashing components
        mFlasher = new Flasher(this);
        mFlasher.addCommand(new BrightnessFlashCommand(this));
        mFlasher.addCommand(new VibrateFlashCommand(this));
        mFlasher.addCommand(new SoundFlashCommand(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Flashing and the close timer run only while the activity is resumed; onPause stops both.
        mFlasher.start();
        startTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFlasher.stop();
        stopTimer();
    }

    private void startTimer() {
        // Any earlier timer is cancelled first, so only one close timer is ever pending.
        stopTimer();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's thread, not on the UI thread.
                finish();
            }
        }, ALERT_TIME);
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean onKeyDown;
        // Either volume key ends the alert and reports the key as handled; all other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // silently abort alert
            finish(); // abort sound by stopping this activity
            onKeyDown = true;
        } else {
            onKeyDown = super.onKeyDown(keyCode, event);
        }
        return onKeyDown;
    }

}
