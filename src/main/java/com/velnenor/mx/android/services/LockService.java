package com.velnenor.mx.android.services;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.UserHandle;

import com.velnenor.mx.android.ui.LockActionPref;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This service will switch the user to owner mode if lock activity mode is set
 * on. It monitors user switches and switches back to the owner whenever
 * another user is logged in.
 */
public class LockService extends Service {

    /**
     * Static, so it tracks registration across service instances in the process. It prevents
     * registering twice and unregistering when nothing is registered.
     */
    private static boolean bregistered = false;

    public static final String MXLOCKSERVICE = "sony.intent.action.MX_LOCK_SERVICE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null) {
            stopSelf();
        } else {
            String action = intent.getAction();
            // The service keeps running only for the MX_LOCK_SERVICE action with the lock
            // preference set. Anything else stops it.
            if (action != null && action.equals(MXLOCKSERVICE)) {
                LockActionPref pref = new LockActionPref(this);

                if (pref.isSet()) {
                    registerReceiverforUserSwitch(this);
                } else {
                    stopSelf();
                }
            } else {
                stopSelf();
            }
        }

        // This will ensure that service will restart automatically if it gets
        // killed
        return START_REDELIVER_INTENT;
    }

    /**
     * Switches to user id 0. Failures are logged and swallowed, so callers continue normally.
     */
    private void switchToOwnermode() {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);

        /*
         * am.switchUser is not part of the public SDK, so it is called
         * through reflection
         */
        try {
            Method method = am.getClass().getMethod("switchUser", int.class);
            method.invoke(am, 0);
        } catch (IllegalArgumentException e) {
            MxGaUtil.sendException(this, e);
            MxLog.e("IllegalArgumentException: " + e);
        } catch (IllegalAccessException e) {
            MxGaUtil.sendException(this, e);
            MxLog.e("IllegalAccessException: " + e);
        } catch (InvocationTargetException e) {
            MxGaUtil.sendException(this, e);
            MxLog.e("InvocationTargetException target detail: " + e.getTargetException());
        } catch (NoSuchMethodException e) {
            MxGaUtil.sendException(this, e);
            MxLog.e("NoSuchMethodException: " + e);
        }
    }

    /**
     * When service is stoped this function will unregister receiver and make
     * flag "bregistered" to false
     */
    private void unRegisterReceiver() {
        if (bregistered) {
            unregisterReceiver(mReceiver);
            bregistered = false;
        }
    }

    /**
     * Receiver to monitor user switch event. If any user switch happening it
     * will call switchtoOwner mode.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            switchToOwnermode();
        }
    };

    /**
     * Registers the receiver for user switch events for all users and
     * switches to owner mode right away. Stops the service if registration
     * fails.
     */
    private void registerReceiverforUserSwitch(Context context) {
        // Used only as the object argument to Field.get for a static field, where that argument is
        // ignored. The same holds for myUserHandle in the UserHandle.ALL lookup.
        Intent intent = new Intent(this, BroadcastReceiver.class);

        boolean receiverRegistered = false;
        // Registers for user switches across all users, so a switch to any user brings the owner
        // back.
        if (bregistered == false) {

            /*
             * registerReceiverAsUser, UserHandle.ALL and ACTION_USER_SWITCHED
             * are not part of the public SDK, so they are accessed through
             * reflection
             */
            try {
                UserHandle allUsers = android.os.Process.myUserHandle();
                allUsers = (UserHandle)UserHandle.class.getDeclaredField("ALL").get(allUsers);

                String actionUserSwitched = (String)Intent.class.getDeclaredField(
                        "ACTION_USER_SWITCHED").get(intent);

                IntentFilter intentFilter = new IntentFilter();

                intentFilter.addAction(actionUserSwitched);
                Class<? extends Context> contextClass = context.getClass();
                Method method = contextClass.getMethod("registerReceiverAsUser",
                        new Class[] {
                                BroadcastReceiver.class, UserHandle.class, IntentFilter.class,
                                String.class, Handler.class
                        });

                // The null permission and null handler mean no sender permission is required and
                // onReceive runs on the main thread.
                method.invoke(context, mReceiver, allUsers, intentFilter, null, null);
                bregistered = true;
                // Set only after a successful invoke. Any caught exception leaves it false and the
                // service stops. NoSuchMethodError is logged but not reported.
                receiverRegistered = true;

                // Switch to owner as soon as the service is started
                switchToOwnermode();
            } catch (IllegalArgumentException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("IllegalArgumentException: " + e);
            } catch (IllegalAccessException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("IllegalAccessException: " + e);
            } catch (InvocationTargetException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("InvocationTargetException: " + e);
            } catch (NoSuchMethodException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("NoSuchMethodException: " + e);
            } catch (NoSuchFieldException e) {
                MxGaUtil.sendException(this, e);
                MxLog.e("NoSuchFieldException: " + e);
            } catch (NoSuchMethodError e) {
                MxLog.e("NoSuchMethodError: " + e);
            }

            // Stop the service if the receiver could not be registered
            if (!receiverRegistered) {
                stopSelf();
            }
        }
    }

    private void stop() {
    }

    @Override
    public void onDestroy() {
        unRegisterReceiver();
    }

}
