/*
 * On package broadcasts for the device owner whose data names this app, uninstalls two companion
 * packages where installed and deletes the intents and update databases. deleteDatabase only
 * returns false when a file is absent, so repeated broadcasts are harmless.
 */
package com.velnenor.mx.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.mx.android.HelperUtils;
import com.velnenor.mx.android.reflected.pm.ReflectedPackageManager;
import com.velnenor.mx.android.util.EnableServices;

public class PackageIntentReceiver extends BroadcastReceiver {

    private static final String APP_NAME = "com.velnenor.mx.android";

    private static final String DB_NAME = "intents.db";

    private static final String UPGRADE_DB_NAME = "updatemgr.db";

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!EnableServices.isOwner()) {
            return;
        }

        // For package broadcasts the data string is a package: URI, so the contains check matches
        // this app's package and any package whose name includes it.
        String appName = intent.getDataString();

        if (appName == null) {
            return;
        }

        // check if the package is mx
        if (appName.contains(APP_NAME)) {

            // Each companion package is checked and uninstalled on its own, so either, both or
            // neither may be removed.
            if (HelperUtils.isApkInstalled(context, "com.velnenor.cc.android")) {
                ReflectedPackageManager packageManager = new ReflectedPackageManager(context);
                packageManager.uninstallPackage(context, "com.velnenor.cc.android");
            }
            if (HelperUtils.isApkInstalled(context, "com.sonyericsson.cc.android")) {
                ReflectedPackageManager packageManager = new ReflectedPackageManager(context);
                packageManager.uninstallPackage(context, "com.sonyericsson.cc.android");
            }

            // Delete the database!!
            context.deleteDatabase(DB_NAME);

            // Delete the upgrade database
            context.deleteDatabase(UPGRADE_DB_NAME);
        }
    }

}
