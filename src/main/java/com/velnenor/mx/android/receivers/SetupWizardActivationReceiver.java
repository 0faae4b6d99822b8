/*
 * Turns the app on after a Google sign-in during setup. This needs the device owner, the specific
 * activation action, an account-type extra of com.google, an inactive app and at least one Google
 * account. It then records account_creation_type 1, which sends AccountsReceiver down its
 * setup-wizard path. Finally it clears the stored C2DM registration id, marks an update as
 * pending, enables all services and sets license_key_exist.
 */
package com.velnenor.mx.android.receivers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.HelperUtils;
import com.velnenor.mx.android.c2dm.C2DMRegistrationId;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.SharedPrefHelper;

/**
 * The Class SetupWizardActivationReceiver. This is to activate MX if
 * the user sign in with google during the setup wizard.
 */
public class SetupWizardActivationReceiver extends BroadcastReceiver {

    private static final String ACCOUNT_GOOGLE = "com.google";

    @Override
    public void onReceive(Context context, Intent intent) {

        if ("com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE".equals(intent.getAction())) {

            if (!EnableServices.isOwner()) {
                return;
            }
            // An app that is already active is left as it is, so a repeated broadcast changes
            // nothing.
            boolean isActivate = new ActivePref(context).isActivate();

            // Only activate MX if it has not been activated before.
            if (!isActivate) {

                String accountType = intent.getStringExtra("account-type");
                if ((accountType != null) && accountType.equals(ACCOUNT_GOOGLE)) {
                    AccountManager am = AccountManager.get(context);
                    // The extra only names the type. The accounts are looked up again, so a
                    // request made without a Google account present does nothing.
                    Account[] accounts = am.getAccountsByType(accountType);

                    // Activate MX if there is any account.
                    if (accounts.length > 0) {

                        if (accountType.equals(ACCOUNT_GOOGLE)) {
                            // 1 marks activation from the setup wizard
                            SharedPrefHelper.writeInt(context,
                                    "account_creation_type", 1);
                            
                            // Clear the stored C2DM token
                            new C2DMRegistrationId(context).clear();

                            // Send update pending
                            HelperUtils.updatePending(context, true);
                            EnableServices.enableAll(context, true);
                            SharedPrefHelper.writeboolean(context, "license_key_exist",
                                    true);

                        }
                    }
                }
            }
        }
    }
}
