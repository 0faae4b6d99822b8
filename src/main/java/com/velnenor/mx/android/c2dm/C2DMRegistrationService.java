/*
 * Runs as an IntentService, so onHandleIntent takes one intent at a time on a worker thread. For a
 * GCM_REGISTRATION intent that is not an unregistration, it records the error extra in a static
 * field and calls registerMx. registerMx queues a "reg" request with device info in
 * MxActionProvider and starts a NetworkService check-in. The wake lock created in onCreate is held
 * for each intent and released in finally, including on the early returns.
 */
package com.velnenor.mx.android.c2dm;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.velnenor.mx.android.device.CCDeviceInfo;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.services.NetworkService;

/**
 * Intent service that registers the device with MX after a GCM registration. Holds a wake lock
 * while handling an intent.
 */
public class C2DMRegistrationService extends C2DMService  {

    /**
     * Process-wide last error seen on a registration intent, "NA" until one is handled; read
     * through getC2DM_Error.
     */
    private static String C2DM_Error = "NA";

    private PowerManager.WakeLock mPMwakelock;

    public C2DMRegistrationService() {
        super(C2DMRegistrationService.class.getName());
    }

	@Override
	public void onCreate() {
		super.onCreate();
		PowerManager powerManager = (PowerManager) getSystemService(
				Context.POWER_SERVICE);

        // wakeLock is used when calling mContext.startService and makes sure that the C2DMRegistrationService is running
        // to prevent that the device falls asleep which prevents startService working.
        mPMwakelock = powerManager.newWakeLock (PowerManager.PARTIAL_WAKE_LOCK,"com.velnenor.mx.android.c2dmregistrationservice");		
        
	}

    /**
     * Queues a registration request with the device info and starts a check-in.
     * 
     * @param ctx The context used for registering the device
     * @param preRegister Whether the pre-registration device info is sent
     */

    public static void registerMx(Context ctx, boolean preRegister) {
        ContentValues data = new ContentValues();

        if (preRegister) {
            data.put("jsonaction", CCDeviceInfo.preRegister_get(ctx)
                    .toString());
        } else {
            data.put("jsonaction", CCDeviceInfo.get(ctx).toString());
        }
        data.put("reqtype", "reg");
        // Priority "1" is set only on registration rows; the "get" rows queued elsewhere in this
        // package carry none.
        data.put("priority", "1");
        ctx.getContentResolver().insert(MxActionProvider.CONTENT_URI, data);

        Intent myIntent = new Intent();
        myIntent.setAction("com.velnenor.mx.intent.CHECKIN");
        myIntent.setClass(ctx, NetworkService.class);
        ctx.startService(myIntent);
    }

    public static String getC2DM_Error() {
        return C2DM_Error;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            mPMwakelock.acquire();

            // Intents without an action do nothing, but the wake lock is still released by
            // finally.
            if (intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals(C2DMIntent.INTENT_GCM_REGISTRATION)) {
                if (intent.getStringExtra(C2DMIntent.EXTRA_UNREGISTERED) != null) {
                    return;
                }
                Bundle b = intent.getExtras();
                if (b != null) {
                    // Bundle.getString with a default also returns "NA" when the extra is present
                    // but null, as it is when C2DMRegistrationReceiver copied a missing error.
                    C2DM_Error = b.getString("error", "NA");
                }
                registerMx(this, false);
            }
        } finally {
            // wake lock released which permits the device to go to sleep
            // after C2DMRegistrationService has completed startService
            mPMwakelock.release();
        }
    }

}
