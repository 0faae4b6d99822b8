package com.velnenor.mx.android.ui;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.receivers.MxDeviceAdminReceiver;
import com.velnenor.mx.android.services.MessageService;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.common.model.LockAction;

/**
 * Locks the device through the MxDeviceAdminReceiver admin component. It records the lock action
 * and whether its PIN was applied.
 */
public class LockControl {

    private DevicePolicyManager mDevicePolicyManager;
    private Context mContext;
    private ComponentName mComponent;

    public LockControl(Context context) {
        mContext = context;
        mDevicePolicyManager = (DevicePolicyManager)mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        mComponent = new ComponentName(context, MxDeviceAdminReceiver.class);
    }

    public boolean isLockable() {
        return mDevicePolicyManager.isAdminActive(mComponent);
    }

    public static void notifyMessageService(Context context, LockActionPref laf) {
        Intent service = new Intent(context, MessageService.class);
        context.startService(service);
    }

    /**
     * Returns true when the action's PIN was applied before locking, or when a null action skipped
     * that step. Returns false when the password policy of the active admins is stricter than
     * numeric or longer than 4, or when the platform refuses the PIN. In that case the device is
     * only locked, with its existing credential.
     */
    public boolean lock(LockAction action) throws SecurityException {
        boolean pinChanged = true;
        // The action is stored before any locking so that MessageService and MessageActivity can
        // read its message and callback number.
        new LockActionPref(mContext).set(action);

        PinCodePref pinCodePref = new PinCodePref(mContext);
        int passQuality = getDevicePasswordQuality();
        int minLength = getDevicePasswordMinLength();

        Intent i = new Intent(mContext, MessageService.class);
        mContext.startService(i);

        // Both limits are the highest across all active admins. A 4-digit numeric PIN therefore
        // passes only if no admin demands more.
        if ((passQuality <= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) && (minLength <= 4)) {
            if (action != null) {
                try {
                    pinChanged = mDevicePolicyManager.resetPassword(action.getPin(), 0);
                } catch (SecurityException e) {
                    MxGaUtil.sendException(mContext, e);
                    e.printStackTrace();
                }
            }
        } else {
            try {
                mDevicePolicyManager.lockNow();
                pinCodePref.set(false);
                return false;
            } catch (SecurityException e) {
                MxGaUtil.sendException(mContext, e);
                e.printStackTrace();
            }
        }
        // Reached after the PIN branch, or after lockNow() failed in the else branch. The PIN flag
        // tells whether the PIN was applied.
        mDevicePolicyManager.lockNow();
        pinCodePref.set(pinChanged);
        return pinChanged;
    }

    /**
     * Returns the highest quality required by any active admin, or 0 when there are none.
     */
    private int getDevicePasswordQuality() {
        int minPasswordQuality = 0;
        if (mDevicePolicyManager.getActiveAdmins() != null) {
            for (ComponentName admin : mDevicePolicyManager.getActiveAdmins()) {
                int tmpQuality = mDevicePolicyManager.getPasswordQuality(admin);
                if (tmpQuality > minPasswordQuality)
                    minPasswordQuality = tmpQuality;
            }
        }
        return minPasswordQuality;
    }

    /**
     * Returns the largest minimum length over all active admins. For example, admins asking for 4
     * and 6 give 6, and no admins give 0.
     */
    private int getDevicePasswordMinLength() {
        int minPasswordLength = 0;
        if (mDevicePolicyManager.getActiveAdmins() != null) {
            for (ComponentName admin : mDevicePolicyManager.getActiveAdmins()) {
                int length = mDevicePolicyManager.getPasswordMinimumLength(admin);
                if (length > minPasswordLength)
                    minPasswordLength = length;
            }
        }
        return minPasswordLength;
    }
}
