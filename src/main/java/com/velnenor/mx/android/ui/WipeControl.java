package com.velnenor.mx.android.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.velnenor.mx.android.receivers.MxDeviceAdminReceiver;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.common.model.WipeAction;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * Class to control wipe of the device using DevicePolicyManager.
 * This wipe can be set off using the wipeData method.
 */
public class WipeControl {
    public static String WIPE_IN_PROGRESS = "is_wipe_originated";
    private static final Set<String> DEVICE_ID_WHITELIST = new HashSet<String>() {
        private static final long serialVersionUID = 1L;
    };
    private Context mContext;
/** The Manager that we will use to reset */
    private DevicePolicyManager mManager;
/** Our device policy admin component. */
    private ComponentName mComponent;

    /** Creates a new WipeControl */
    public WipeControl(Context context) {
        mContext = context;
        mManager = (DevicePolicyManager)mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // isAdminActive and wipeData both act for this component, so it must be the receiver the
        // app registers as device admin.
        mComponent = new ComponentName(context, MxDeviceAdminReceiver.class);
    }

    /**
     * Returns true if this app is active.
     * @return the state of the device admin
     */
    public boolean isWipeable() {
        return mManager.isAdminActive(mComponent);
    }

    /**
     * Perform a clean wipe of the device with no notifications and no sleep.
     * @throws SecurityException if we aren't wipeable
     */
    public void wipe() throws SecurityException {

        PowerManager pm = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wipeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "com.velnenor.mx.android.wipecontrol");
        // The 10000 ms timeout releases the lock by itself, so no release call is needed. The CPU
        // stays awake while the wipe request is sent.
        wipeLock.acquire(10000L);

        String FORMAT_ALL_MEDIA_AND_FACTORY_RESET = null;
        try {
            ComponentName COMPONENT_NAME;
            // This loads an internal platform class by name. If the class or either field is
            // missing, the exception falls through to wipeData.
            Class c = Class.forName("com.android.internal.os.storage.ExternalStorageFormatter");
            Field componentName = c
                    .getField("COMPONENT_NAME");
            // Both fields are static, and Field.get ignores its object argument for static fields.
            COMPONENT_NAME = (ComponentName)componentName.get(new Object());

            Field action = c
                    .getField("FORMAT_ALL_MEDIA_AND_FACTORY_RESET");
            FORMAT_ALL_MEDIA_AND_FACTORY_RESET = action
                    .get(new Object()).toString();

            Intent receiverIntent = new Intent();
            receiverIntent.setComponent(COMPONENT_NAME);
            receiverIntent.setAction(FORMAT_ALL_MEDIA_AND_FACTORY_RESET);
            // Asks the platform formatter service to erase all media and then reset.
            mContext.startService(receiverIntent);

        } catch (Exception e) {
            MxGaUtil.sendException(mContext, e);

            //In case any exception occurs, call the default wipe action
            mManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
        }
    }

    /**
     * Callback Interface triggered if erase succeed.
     */
    /* package */interface EraseCallback {
        /**
         * When told so, will execute function code.
         */
        public void onSuccess();
        /**
         * When told so, will execute function code.
         *
         * @param error the throwable object that contains the error.
         */
        public void onFail(Throwable error);
    }

    /**
     * Callback Interface triggered before erase happen.
     */
    public static interface WipeCallback {
        public void onBefore(WipeAction wipe);
    }

}
