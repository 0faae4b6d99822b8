/*
 * Consumes the app's own registration broadcasts. A GCM_REGISTRATION result is checked in a fixed
 * order: unregistered, then error, then id. An unregistered result clears the stored id and is
 * forwarded, an error goes to handleError, and a new or changed id is stored and forwarded to
 * C2DMRegistrationService. The retry action just calls C2DMManager.register again.
 */
package com.velnenor.mx.android.c2dm;

import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.util.SharedPrefHelper;

/**
 * Handles GCM registration results: stores a new registration id and passes registration and
 * unregistration on to the registration service, or retries the registration on request.
 */
public class C2DMRegistrationReceiver extends C2DMReceiver {

    /**
     * Compared with the counter that C2DMInitReceiver increments on each active init. At four or
     * more, the id goes to the service even when it is unchanged.
     */
    private static final int SEND_REREG_ON_MAX_COUNT = 4;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals(C2DMIntent.INTENT_GCM_REGISTRATION)) {
                doRegister(context, intent);
            } else if (action.equals(C2DMIntent.INTENT_GCM_REGISTRATION_RETRY)) {
                // register c2dm message
                C2DMManager.register(context);
            }
        }
    }

    private void doRegister(Context context, Intent intent) {
        String id = intent.getStringExtra(C2DMIntent.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(C2DMIntent.EXTRA_ERROR);
        String unregistered = intent.getStringExtra(C2DMIntent.EXTRA_UNREGISTERED);
        // Read before any branch, so the unchanged-id check compares against the value stored
        // before this broadcast.
        String oldId = new C2DMRegistrationId(context).getString();

        if (unregistered != null) {
            // Remove the Id from shared preference
            new C2DMRegistrationId(context).clear();
            Intent i = getServiceIntent(context, intent);
            context.startService(i);
        } else if (error != null) {
            // handle errors
            handleError(context, error);
        } else if (id != null) {

            int count = SharedPrefHelper.readInt(context, "key_reregister_count", 0);
            // For example, if the counter is 4 after the fourth init and the id matches the stored
            // one, the counter is reset to 0 and the service is still started. With a counter of 2
            // and the same id, the method returns without starting the service.
            if (count >= SEND_REREG_ON_MAX_COUNT) {
                // trigger re-reg of MX
                SharedPrefHelper.writeInt(context, "key_reregister_count", 0);
            } else if (oldId == null || !oldId.equals(id)) {
                    // store new id
                    new C2DMRegistrationId(context).set(id);
                    // Marks the push channel as GCM alongside the stored id.
                    SharedPrefHelper.writeString(context, "pushType", "GCM");
                } else {
                    // GCM id is not changed, nothing to do
                    return;
                }

            // and create an intent to be passed to the service
            Intent i = getServiceIntent(context, intent);
            context.startService(i);
        }
    }

    /**
     * Copies the action and all three extras as they are, so null extras stay null. The service
     * decides by the action and skips intents that carry the unregistered extra.
     */
    private Intent getServiceIntent(Context context, Intent receiverIntent) {
        Intent i = new Intent(context, C2DMRegistrationService.class);
        // copy over required data
        i.setAction(receiverIntent.getAction());
        // registration id
        String reg_id = receiverIntent.getStringExtra(C2DMIntent.EXTRA_REGISTRATION_ID);
        i.putExtra(C2DMIntent.EXTRA_REGISTRATION_ID, reg_id);

        // unregistered
        String unregistered = receiverIntent.getStringExtra(C2DMIntent.EXTRA_UNREGISTERED);
        i.putExtra(C2DMIntent.EXTRA_UNREGISTERED, unregistered);

        // error
        String error = receiverIntent.getStringExtra(C2DMIntent.EXTRA_ERROR);
        i.putExtra(C2DMIntent.EXTRA_ERROR, error);
        return i;
    }

    private void handleError(Context context, String error) {
        // No action is taken for registration errors.
        if (error.equals("ACCOUNT_MISSING")) {
        } else if (error.equals("AUTHENTICATION_FAILED")) {
        }
    }
}
