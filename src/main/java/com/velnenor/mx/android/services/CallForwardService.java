/*
 * Sets unconditional call forwarding to the number passed in the NUMBER extra, using the reflected
 * default phone with the registration action. As an IntentService it handles intents one at a time
 * on a worker thread. For each intent it holds a partial wake lock and waits ten seconds before
 * releasing it.
 */
package com.velnenor.mx.android.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.velnenor.mx.android.reflected.phone.ReflectedCommandsInterface;
import com.velnenor.mx.android.reflected.phone.ReflectedPhone;
import com.velnenor.mx.android.reflected.phone.ReflectedPhoneFactory;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

/**
 * Service creates forward of all calls in given phone
 */
public class CallForwardService extends IntentService {

    private PowerManager.WakeLock mPMwakelock;

    /**
     * Default constructor
     */
    public CallForwardService() {
        // The class name becomes the name of the IntentService worker thread.
        this(CallForwardService.class.getName());
    }

    public CallForwardService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPMwakelock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "com.velnenor.mx.android.callforwardservice");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Acquired for each intent and released in finally, which also covers the early return
            // when no default phone exists.
            mPMwakelock.acquire();
            // A missing extra gives a null number, which is passed on unchanged.
            String number = intent.getStringExtra("NUMBER");
            // makeDefaultPhone runs before getDefaultPhone on every intent; a null phone is logged
            // and the intent ends.
            ReflectedPhoneFactory.makeDefaultPhone(this);
            ReflectedPhone phone = ReflectedPhoneFactory.getDefaultPhone(this);
            if (phone == null) {
                MxLog.e("could not obtain default phone");
                return;
            }
            phone.setCallForwardingOption(this,
                            ReflectedCommandsInterface.Action.CF_ACTION_REGISTRATION.getValue(),
                            ReflectedCommandsInterface.Reason.CF_REASON_UNCONDITIONAL.getValue(),
                            number, 20,
                            null);
            try {
                // Keep the wake lock for a while so the forwarding request can complete
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // An interrupt cuts the wait short; the exception is reported and the lock is
                // still released in finally.
                MxGaUtil.sendException(this, e);
                e.printStackTrace();
            }
        } finally {
            mPMwakelock.release();
        }
    }
}
