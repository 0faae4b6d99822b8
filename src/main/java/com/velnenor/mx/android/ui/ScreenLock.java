/*
 * Holds one process-wide wake lock that turns the screen on at full brightness and keeps it lit.
 * The lock is created on first acquire and reused afterwards; release does nothing unless the lock
 * exists and is held.
 */
package com.velnenor.mx.android.ui;

import android.content.Context;
import android.os.PowerManager;

public class ScreenLock {

    private static PowerManager.WakeLock lock;

    private static PowerManager.WakeLock getLock(Context context) {
        if (lock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP makes acquiring turn the screen on rather than only keep it
            // on. Wake locks are reference counted by default, so each acquire needs its own
            // release.
            lock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "com.velnenor.mx.android.lock.screen");
        }

        return lock;
    }

    public static synchronized void acquire(Context context) {
        PowerManager.WakeLock wakeLock = getLock(context);
        wakeLock.acquire();
    }

    public static synchronized void release() {
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }

}
