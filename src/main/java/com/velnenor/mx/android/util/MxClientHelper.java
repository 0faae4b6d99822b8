package com.velnenor.mx.android.util;

import com.velnenor.mx.android.ui.MxHttpClient;

/**
 * Client credentials for the token request.
 */
public class MxClientHelper {

    private MxClientHelper() {
        // Private constructor for utility class
    }

    /**
     * The Basic credentials of MxHttpClient.getToken, "key:password".
     */
    public static String getClientauthKey() {
        return MxHttpClient.getClientKey() + ":" + MxHttpClient.getClientPass();
    }
}
