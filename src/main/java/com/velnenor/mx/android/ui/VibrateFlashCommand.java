package com.velnenor.mx.android.ui;

import android.content.Context;
import android.os.Vibrator;

/**
 * Device will vibrate while the flasher is on.
 */
public class VibrateFlashCommand implements Flasher.FlashCommand {
    private boolean started = false;
    private Context mContext;
    private Vibrator mVibrator;

    /**
     * Constructor instantiate the systems vibrator service.
     */
    public VibrateFlashCommand(Context context) {
        mContext = context;
        mVibrator = (Vibrator)mContext
                .getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Will start vibration on the device.
     */
    @Override
    public void on() {
        // on() and off() do nothing until start() is called, and stop() turns them off again.
        if (started) {
            // Vibrates for up to 60 seconds (60000 ms) unless off() or stop() cancels it sooner.
            mVibrator.vibrate(60000L);
        }
    }
    /**
     * Will stop vibration on the device.
     */
    @Override
    public void off() {
        if (started) {
            mVibrator.cancel();
        }
    }

    @Override
    public void start() {
        started = true;
    }

    /**
     * Stopping vibration.
     */
    @Override
    public void stop() {
        started = false;
        // Cancels even when start() was never called.
        mVibrator.cancel();
    }
}
