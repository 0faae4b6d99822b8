/*
 * Drives a set of FlashCommands by toggling them on and off once a second, starting four seconds
 * after start. The first tick calls on, the next off, and so on. Each call is posted to the UI
 * thread. stop cancels the timer and calls stop on each command.
 */
package com.velnenor.mx.android.ui;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Flasher {
    private static final long INTERVAL = 1000L;
    private Timer mTimer;
    private List<FlashCommand> commands = new ArrayList<FlashCommand>();
    private Activity mActivity;


    public Flasher(Activity activity) {
        mActivity = activity;
    }


    interface FlashCommand {
        void start();
        void stop();
        void on();
        void off();
    }

    /**
     * Commands added after start are picked up from the next tick onward.
     */
    public synchronized void addCommand(FlashCommand command) {
        commands.add(command);
    }

    public synchronized void start() {
        for (FlashCommand c : commands) {
            c.start();
        }
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {

            // first state is ON
            private boolean state = false;

            @Override
            public void run() {
                synchronized (Flasher.this) {
                    // A tick already waiting for the lock when stop runs finds mTimer null and
                    // does nothing.
                    if (mTimer != null) { // Check if timer is running
                        state = !state;
                        for (FlashCommand c : commands) {
                            if (state) {
                                // Runnables posted here can still run after stop, so commands must
                                // ignore on and off once stopped.
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        c.on();
                                    }
                                });
                            } else {
                                mActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        c.off();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }, 4000, INTERVAL);
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // The commands are stopped after the timer is cancelled, so no new on or off is scheduled
        // after they restore their state.
        for (FlashCommand c : commands) {
            c.stop();
        }
    }

}
