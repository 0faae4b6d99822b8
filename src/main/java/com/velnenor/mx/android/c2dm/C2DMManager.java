/*
 * Drives GCM registration and its weekly re-run. register() does nothing when the com.velnenor.cta
 * package is installed; otherwise an AsyncTask calls gcm.register off the main thread and
 * broadcasts the id as INTENT_GCM_REGISTRATION for C2DMRegistrationReceiver. scheduleRegistration
 * and RemoveRegistrationAlarm build the same INIT PendingIntent, so the cancel matches the alarm
 * that setRepeating created. checkIn queues a get request in MxActionProvider, starts
 * NetworkService and then re-arms the alarm.
 */
package com.velnenor.mx.android.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.services.NetworkService;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

import java.io.IOException;

/**
 * The C2DMManager class is responsible for the registration of push messages through Google
 * Cloud Messaging and for the alarm schedule of the registration.
 */
public class C2DMManager {

    public static final String PERIODIC_CHECKIN = "periodic_checkin";

    public static final String C2DM_PUSH_MESSAGE_RETRY =
            "com.velnenor.mx.android.C2DM_PUSH_MESSAGE_RETRY";


    /**
     * Registers for C2DM message
     * 
     * @param context The context used for the registration
     */

    public static void register(Context context) {
        if (checkPlayServices(context)) {
            registerInBackground(context);
        }
    }
    

    /**
     * Sets the service time for registration id of C2DM message
     * 
     * @param context Used for sending and receiving the broadcast service
     */

    public static void scheduleRegistration(Context context) {
        // Note: get c2dmRegistrationId from a SharedPreferences.
        new C2DMRegistrationId(context).getString();

        // Request code 0 and the bare INIT action must match RemoveRegistrationAlarm, because
        // AlarmManager cancels by an equal PendingIntent.
        Intent i = new Intent(C2DMIntent.INTENT_INIT);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Cancelling before setRepeating keeps a single alarm for this PendingIntent.
        RemoveRegistrationAlarm(context);

        // repeats once a week
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // 604800000 ms is 7 × 24 × 3600 × 1000, which is one week. The first trigger comes one
        // week from now and then repeats every week, waking the device (RTC_WAKEUP).
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +
                604800000L, 
                604800000L, pi);
    }
    

    /**
     * Removes the C2DM registration alarm
     * 
     * @param context The context used for the registration
     */

    public static void RemoveRegistrationAlarm(Context context) {

        Intent i = new Intent(C2DMIntent.INTENT_INIT);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }
    
    /**
     * Queues a get request, starts a check-in and schedules the registration
     * 
     * @param context The context used for the check-in
     */
    public static void checkIn(Context context) {

        ContentValues data = new ContentValues();
        data.put("reqtype", "get");
        // This is the same insert-then-CHECKIN pair as in C2DMMessageReceiver, but without a
        // jsonaction.
        context.getContentResolver().insert(MxActionProvider.CONTENT_URI, data);

        Intent myIntent = new Intent();
        myIntent.setAction("com.velnenor.mx.intent.CHECKIN");
        myIntent.setClass(context, NetworkService.class);
        context.startService(myIntent);

        // Re-arming here restarts the week, so the next INIT comes one week after this check-in.
        scheduleRegistration(context);
    }
    
    /**
     * Key to GCM sender 
     */
    public static final String SENDER = "YOUR_GCM_SENDER_ID";

    private static void registerInBackground(Context ctx) {
        // An AsyncTask is used because gcm.register blocks on network I/O and must not run on the
        // main thread.
        new AsyncTask<Context, Void, String>() {
            
            private Context mContext;
            
            @Override
            protected String doInBackground(Context... params) {
                // mContext is set here and read in onPostExecute, which always runs after
                // doInBackground, so it is set by then.
                mContext = params[0];
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                String msg = null;
                try {
                    msg = gcm.register(SENDER);
                } catch (IOException e) {
                    // On failure msg stays null, so onPostExecute sends nothing. The exception is
                    // logged and reported, and false is passed to EnableServices.register.
                    EnableServices.register(mContext, false);
                    MxLog.e("IOException on gcm.register: " + e);
                    MxGaUtil.sendException(mContext, e);
                }

                return msg;
            }

            @Override
            protected void onPostExecute(String gcmRegId) {
                // Null ids (after a failure) and empty ids are dropped. Only a non-empty id is
                // broadcast, with the package category, for C2DMRegistrationReceiver.
                if (gcmRegId != null && gcmRegId.length() > 0) {
                    Intent intent = new Intent(C2DMIntent.INTENT_GCM_REGISTRATION);
                    intent.addCategory("com.velnenor.mx.android");
                    intent.putExtra(C2DMIntent.EXTRA_REGISTRATION_ID, gcmRegId);
                    mContext.sendBroadcast(intent);
                }
            }
        }.execute(ctx);
    }

    /**
     * Returns true when the package com.velnenor.cta is not installed, so that GCM
     * registration may be done.
     */
    public static boolean checkPlayServices(Context ctx) {

        // Any lookup that succeeds counts as installed, whatever metadata it returns.
        boolean retval = false;
        try {
            ctx.getPackageManager().getPackageInfo("com.velnenor.cta", PackageManager.GET_META_DATA);
            // CTA found
            retval = false;
        } catch (PackageManager.NameNotFoundException e) {
            // CTA not found
            retval = true;
        }

        return retval;
    }
}
