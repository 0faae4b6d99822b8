/*
 * Holds the action and extra names shared by the push classes: the Google C2DM actions, the app's
 * own GCM registration and retry broadcasts, and the INIT action that C2DMManager puts in its
 * registration alarm.
 */
package com.velnenor.mx.android.c2dm;

public interface C2DMIntent {
    /**
     * Intent to register the handler
     */
    public static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    /**
     * Intent broadcast on the completion of the registration
     */
    public static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    /**
     * Intent broadcast when the messages arrive
     */
    public static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /**
     * Intent broadcast when the retry is initialised
     */
    public static final String INTENT_RETRY = "com.google.android.c2dm.intent.RETRY";
    /**
     * GCM registration retry intent.
     */
    public static final String INTENT_GCM_REGISTRATION_RETRY =
            "com.velnenor.mx.android.GCM_REGISTRATION_RETRY";
    public static final String INTENT_INIT = "com.velnenor.cc.android.c2dm.intent.INIT";
    public static final String INTENT_UNREGISTER =
            "com.google.android.c2dm.intent.UNREGISTER";

    /**
     * C2DMManager sends this after a successful gcm.register, with the id under
     * EXTRA_REGISTRATION_ID, and C2DMRegistrationReceiver forwards the same action to
     * C2DMRegistrationService.
     */
    public static final String INTENT_GCM_REGISTRATION =
            "com.velnenor.mx.android.GCM_REGISTRATION";

    /**
     * C2DMRegistrationReceiver reads these three extras in the order unregistered, error,
     * registration id, and copies all of them onto the service intent.
     */
    public static final String EXTRA_UNREGISTERED = "unregistered";

    public static final String EXTRA_ERROR = "error";

    public static final String EXTRA_REGISTRATION_ID = "registration_id";
}
