/*
 * Keeps the app's registration in step with the Google accounts on the device whenever a broadcast
 * with any non-null action reaches it for the device owner. It compares the current Google account
 * count with the count stored under google_count_ids. While the app is active, a change clears the
 * stored C2DM registration id, re-runs EnableServices.init and stores the new count. When no
 * Google account remains, it turns the active flag off and removes MxDeviceAdminReceiver as device
 * admin. The account_creation_type preference, read with default 2, picks between two nearly
 * identical paths.
 */
package com.velnenor.mx.android.receivers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.c2dm.C2DMRegistrationId;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.SharedPrefHelper;

public class AccountsReceiver extends BroadcastReceiver {

    public static final int DEBUG_NOTIFICATION_ID = 0x00003001;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Return if the device is not owned
        if (!EnableServices.isOwner()) {
            return;
        }

        // Only the value 1 takes the first branch. The default 2 and any other value take the
        // second, which differs only in skipping the refresh when the count has dropped to zero.
        int accountCreateType = SharedPrefHelper.readInt(context, "account_creation_type", 2);

        // 1 means mx was activated from the setup wizard
        if (1 == accountCreateType) {
            /* Get all user with account type Google */
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

            // The stored count is written only inside the refresh, so it changes only while the
            // app is active. Example: stored 1, now 0 accounts, type 1: the refresh runs and
            // stores 0, then the block below deactivates the app.
            int oldgoogleCountIds = SharedPrefHelper.readInt(context, "google_count_ids", 0);

            /* If gmail account has been added or removed refresh the C2dMId */
            if ((oldgoogleCountIds != accounts.length)
                    && new ActivePref(context).isActivate()) {

                new C2DMRegistrationId(context).clear();
                EnableServices.init(context);
                SharedPrefHelper.writeInt(context, "google_count_ids", accounts.length);
            }

            // if there is no Google account, unregister mx
            if (accounts.length == 0) {

                // disable mx
                new ActivePref(context).setActive(false);


                // Get a reference to the Device Policy Manager
                DevicePolicyManager dpm = (DevicePolicyManager) context
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);

                // Create a component name object describing the Mx device
                ComponentName cn = new ComponentName(context, MxDeviceAdminReceiver.class);

                // Remove the Mx device admin
                dpm.removeActiveAdmin(cn);
            }
        } else {

            /* Get all user with account type Google */
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");

            int oldgoogleCountIds = SharedPrefHelper.readInt(context, "google_count_ids", 0);

            /* If gmail account has been added or removed refresh the C2dMId */
            if ((oldgoogleCountIds != accounts.length)
                    && new ActivePref(context).isActivate()) {

                // Unlike the setup-wizard branch, a drop to zero accounts leaves the stored count
                // at its old value. Example: stored 1, now 0: nothing is cleared or stored here,
                // and the block below deactivates the app.
                if (accounts.length != 0) {

                    new C2DMRegistrationId(context).clear();

                    EnableServices.init(context);

                    SharedPrefHelper.writeInt(context, "google_count_ids", accounts.length);
                }
            }

            // if there is no Google account, unregister mx
            if (accounts.length == 0) {

                // disable mx
                new ActivePref(context).setActive(false);

                // Get a reference to the Device Policy Manager
                DevicePolicyManager dpm = (DevicePolicyManager) context
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);

                // Create a component name object describing the Mx device
                ComponentName cn = new ComponentName(context, MxDeviceAdminReceiver.class);

                // Remove the Mx device admin
                dpm.removeActiveAdmin(cn);
            }
        }
    }
}
