package com.velnenor.mx.android;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velnenor.mx.android.util.MxGaUtil;

public class HelperUtils {
    /**
     * notify and cancel use the same id, so cancel removes the notification that notify posted.
     */
    private static final int NOTIFICATION_ID = 123;
    
    public static final String CC_ANDROID_PACKAGE_NAME = "com.velnenor.cc.android";
    /**
     * Package name of the old mobile client.
     */
    public static final String APP_OLD_CC = "com.sonyericsson.cc.android";
    
    private HelperUtils() {
        // Private constructor for utility class
    }
    
    private static final String HONEYCOMB_VERSION_PREFIX = "3.";
    /**
     * Returns if the the application with given package name is installed on the device.
     *
     * @param context
     *            Context to get resources
     * @param appIdentifyTag
     *            The package name for the app which should be found
     * @return True if the app was found, otherwise false.
     */
    public static boolean isApkInstalled(Context context, String appIdentifyTag) {
        boolean bRet = false;

        if (appIdentifyTag != null) {
            try {
                // Only the package's existence is tested. A missing package is reported through
                // MxGaUtil and gives false, and a null name gives false without a lookup.
                context.getPackageManager().getApplicationInfo(appIdentifyTag, 0);
                bRet = true;
            } catch (PackageManager.NameNotFoundException e) {
                MxGaUtil.sendException(context, e);
            }

        }

        return bRet;
    }

    /**
     * Returns true if the service is running on a HoneyComb device thanks to version prefix
     * @return True if on HoneyComb
     */
    public static boolean isHoneyComb(Context context) {
        // Matches any release that starts with "3.", e.g. "3.2.1".
        return Build.VERSION.RELEASE.startsWith(HONEYCOMB_VERSION_PREFIX);
    }
    
    
    /**
     * Held statically. Show acts only when this is null and hide only when it is set, so repeated
     * calls with the same flag do nothing.
     */
    private static Notification mPendingNotify = null;
    
    /**
     * Notification.Builder.build needs API level 16.
     */
    @SuppressLint("NewApi")
    public static void updatePending(Context context, boolean show) {
        final NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // With no notification service, both show and hide are skipped.
        if (manager != null) {
            if (mPendingNotify == null && show) {
                // create notification
                mPendingNotify = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.notification_setup_wizard_title))
                        .setContentText(context.getString(R.string.notification_setup_wizard_text))
                            .setSmallIcon(R.drawable.notification_icon)
                            .build();
                manager.notify(NOTIFICATION_ID, mPendingNotify);
            } else if (mPendingNotify != null && !show) {
                // remove
                manager.cancel(NOTIFICATION_ID);
                mPendingNotify = null;
            }
        }
    }
}
