/*
 * Handles the explicit broadcast from InstallManager.doInstall: it reads the APK_PATH extra and
 * passes that file, as a file URI, to ReflectedPackageManager.installPackage. Broadcasts without
 * the extra are ignored.
 */
package com.velnenor.mx.android.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velnenor.mx.android.reflected.pm.ReflectedPackageManager;

import java.io.File;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String apkPath = intent.getStringExtra("APK_PATH");
        if (apkPath != null) {
            doInstall(context, apkPath);
        }
    }

    private void doInstall(Context context, String apkPath) {
        File myFile = new File(apkPath);
        // Uri.fromFile yields a file: URI for the path exactly as given.
        Uri packageURI = Uri.fromFile(myFile);

        ReflectedPackageManager pkgManager = new ReflectedPackageManager(context);
        pkgManager.installPackage(context, packageURI);
    }
}
