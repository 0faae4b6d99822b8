package com.velnenor.mx.android.util;

import android.util.Log;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.R;

/**
 * Logging for the whole app under one tag, and the test flag read from the is_test resource.
 */
public class MxLog {

    private static final String TAG = "MX";

    private MxLog() {
        // Private constructor for utility class
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * True when the string resource is_test reads "true"; false before the application exists.
     */
    public static boolean getTestFlag() {
        CCApplication app = CCApplication.getApplication();
        return app != null && "true".equals(app.getString(R.string.is_test));
    }
}
