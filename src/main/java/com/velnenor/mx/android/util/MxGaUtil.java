package com.velnenor.mx.android.util;

import android.content.Context;

/**
 * Stand-in for the analytics service, which is not to be had here: every report is written to the
 * log through MxLog instead of being sent.
 */
public class MxGaUtil {

    private MxGaUtil() {
        // Private constructor for utility class
    }

    public static void sendException(Context context, Throwable t) {
        MxLog.e("analytics exception: " + t);
    }

    public static void sendEvent(Context context, String category, String action, String label) {
        MxLog.d("analytics event: " + category + "/" + action + "/" + label);
    }
}
