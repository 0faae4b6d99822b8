/*
 * Flashes the window brightness between full and 10% while started, and puts back the saved system
 * brightness on stop. start reads the system value on a 0 to 255 scale, falling back to 200 if it
 * cannot be read. stop applies that value to the window as a fraction, so 200 becomes about 0.78.
 * on and off do nothing unless the command is started, so calls already posted to the UI thread
 * after stop cannot change the brightness again.
 */
package com.velnenor.mx.android.ui;

import android.app.Activity;
import android.provider.Settings;
import android.view.WindowManager;

import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

public class BrightnessFlashCommand implements Flasher.FlashCommand {

    private static final float BRIGHTNESS_BRIGHT = 1.0f;
    private static final float BRIGHTNESS_DIM = 0.1f;
    private Activity mActivity;
    /**
     * -1 means no brightness has been saved yet, and stop then leaves the window brightness alone.
     */
    private int mBrightness = -1;
    private boolean started = false;

    public BrightnessFlashCommand(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void start() {
        started = true;
        saveBrightness();
    }

    private void setBrightness(float b) {
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        // Only this window's brightness is changed; the system setting is read but never written.
        lp.screenBrightness = b;
        mActivity.getWindow().setAttributes(lp);
    }

    private void saveBrightness() {
        try {
            mBrightness = Settings.System.getInt(mActivity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            MxGaUtil.sendException(mActivity, e);
            MxLog.e("could not get brightness");
            // use approximate defaults if we can't read current brightness
            mBrightness = 200;
        }
    }

    private void restoreBrightness() {
        setBrightness(mBrightness / 255f);
    }

    @Override
    public void stop() {
        started = false;
        if (mBrightness != -1) {
            restoreBrightness();
        }
    }

    @Override
    public void on() {
        if (started) {
            setBrightness(BRIGHTNESS_BRIGHT);
        }
    }

    @Override
    public void off() {
        if (started) {
            setBrightness(BRIGHTNESS_DIM);
        }
    }

}
