package com.velnenor.mx.android;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

public class PartialLock {

    /**
     * One wake lock per process, created with the first caller's context.
     */
    private static WakeLock lock = null;

    private static WakeLock getLock(Context context) {
        if(lock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.velnenor.cc.android.lock");
        }
        return lock;
    }

    /**
     * Wake locks are reference counted by default. Each acquire adds a count, and release removes
     * one.
     */
    public static synchronized void acquire(Context context) {
        WakeLock lock = getLock(context);
        lock.acquire();
    }

    /**
     * time is in milliseconds. The lock releases itself when it elapses.
     */
    public static synchronized void acquire(Context context, long time) {
        WakeLock lock = getLock(context);
        lock.acquire(time);
    }

    public static synchronized void release() {
        // Skipped when the lock was never created or is not held, because releasing an unheld
        // counted lock throws.
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
